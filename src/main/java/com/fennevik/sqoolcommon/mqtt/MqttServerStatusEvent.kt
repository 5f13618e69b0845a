/*
 * Process event of type mqtt_server_status that carries whether MQTT is connected.
 */
package com.fennevik.sqoolcommon.mqtt

import com.fennevik.sqoolcommon.tracking.ProcessEvent

class MqttServerStatusEvent(connected: Boolean) : ProcessEvent<Boolean>(
    type = "mqtt_server_status",
    value = connected
)
