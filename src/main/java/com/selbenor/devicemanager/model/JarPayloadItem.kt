/*
 * Describes one configuration entry: its payload, its trigger types, optional name and
 * description, timing strings and raw JSON options.
 */
package com.selbenor.devicemanager.model

import com.google.gson.JsonObject

data class JarPayloadItem(
    // Optional
    var name: String?,
    // Optional
    val description: String?,
    val `when`: String?,
    val after: String?,
    val options: JsonObject?,
    val payload: Payload,
    val triggers: List<TriggerType>,
)
