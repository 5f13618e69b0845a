/*
 * Holds endpoint, device id, base topic and Paho options, and derives device-specific names from
 * them by plain string concatenation.
 */
package com.fennevik.sqoolcommon.mqtt

import org.eclipse.paho.mqttv5.client.MqttConnectionOptions

data class MQTTConnectionOptions(
    val endPoint: String,
    val deviceId: String,
    val topic: String,
    val options: MqttConnectionOptions
) {
    /**
     * No separator is inserted here: with topic "a/" and device "d1" this gives "a/d1", so
     * topic("x", true) gives "a/d1/x" and topic("x") gives "a/x".
     */
    private val deviceTopic: String get() = topic + deviceId
    val lastWillTopic: String get() = topic + "connected/" + deviceId
    val clientId: String get() = "selbenor_devicemanager_" + deviceId

    // Suffixes starting with "/" are absolute topics and are used unchanged
    fun topic(suffix: String, device: Boolean = false) =
        if (suffix.startsWith("/")) suffix
        else "${ if (device) deviceTopic + "/" else topic}$suffix"
}
