/*
 * Pairs a received Paho MQTT v5 message with its topic and decodes its payload bytes as UTF-8 text
 * on each access.
 */
package com.fennevik.sqoolcommon.mqtt

import org.eclipse.paho.mqttv5.common.MqttMessage
import java.nio.charset.Charset

data class MQTTPayload(val topic: String, val message: MqttMessage) {

    val text : String
        get() = String(message.payload, UTF8)

    companion object {
        val UTF8: Charset = Charset.forName("UTF-8")
    }
}
