/*
 * Holds one Wi-Fi network's settings; only ssid, securityType and proxy are non-null.
 */
package com.selbenor.devicemanager.model

data class Wifi(
        val ssid: String,
        val securityType: WifiSecurityType,
        val password: String?,
        val login: String?,
        val proxy: Proxy,
        val hidden: Boolean?)
