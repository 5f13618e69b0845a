/*
 * Pairs a payload id and name with its SingleJarManager status.
 */
package com.selbenor.devicemanager.configuration

data class PayloadStatus(val id: Int, val name: String, val status: SingleJarManager.Status)
