/*
 * Process event of type mqtt_server_name that carries the MQTT server URI.
 */
package com.fennevik.sqoolcommon.mqtt

import com.fennevik.sqoolcommon.tracking.ProcessEvent

class MqttServerEvent(uri: String) : ProcessEvent<String>(
    type = "mqtt_server_name",
    value = uri
)
