/*
 * Pairs a configuration event type with a map of named payload items.
 */
package com.selbenor.devicemanager.model

data class ConfigurationEvent(
    val event: ConfigurationEventType,
    val configuration: Map<String, JarPayloadItem>
)
