/*
 * Holds an optional url and source, both null by default.
 */
package com.selbenor.devicemanager.configuration

data class JSArguments(
    val url: String? = null,
    val source: String? = null

)
