/*
 * Holds one proxy setting as value data: a required ProxyType, with every other field optional and
 * null by default.
 */
package com.selbenor.devicemanager.model

data class Proxy(
        val type: ProxyType,
        val autoProxyUrl: String? = null,
        val proxyHostName: String? = null,
        val proxyPort: Int? = null,
        val disableProxy: String? = null,
        val proxyUser: String? = null,
        val proxyPassword: String? = null
)
