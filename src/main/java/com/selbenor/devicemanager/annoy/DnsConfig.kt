/*
 * Pairs a list of IPv4 address strings with an operation string.
 */
package com.selbenor.devicemanager.annoy

data class DnsConfig(
    val AddressesIPv4 : List<String>,
    val Operation: String
)
