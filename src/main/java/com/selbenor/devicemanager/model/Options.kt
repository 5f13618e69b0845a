/*
 * Holds optional application, Wi-Fi and proxy settings; every field is nullable, and proxyPort and
 * disableProxy are strings.
 */
package com.selbenor.devicemanager.model

data class Options(
    val applicationId: String?,
    val ssid: String?,
    val securityType: WifiSecurityType?,
    val password: String?,
    val login: String?,
    val proxyType: ProxyType?,
    val proxyHostName: String?,
    val proxyPort: String?,
    val disableProxy: String?,
    val autoProxyUrl: String?
)
