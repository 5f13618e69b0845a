/*
 * Pairs a topic string with a URL string as an immutable value.
 */
package com.fennevik.sqoolcommon.mqtt

data class ConfigurationItem(
    val topic: String,
    val url: String
)
