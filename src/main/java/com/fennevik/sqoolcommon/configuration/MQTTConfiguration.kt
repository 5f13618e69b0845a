package com.fennevik.sqoolcommon.configuration

/**
 * The MQTT broker of the services configuration: its address, the topic prefix (with its trailing
 * slash) and the keep-alive interval in seconds.
 */
data class MQTTConfiguration(
    val endPoint: String,
    val topic: String,
    val keepAlive: Int
)
