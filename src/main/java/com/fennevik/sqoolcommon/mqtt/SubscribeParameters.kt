/*
 * Holds a topic filter together with the MQTT quality-of-service level to subscribe with.
 */
package com.fennevik.sqoolcommon.mqtt

data class SubscribeParameters(val topic: String, val qos: Int)
