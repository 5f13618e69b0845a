/*
 * Wraps an asynchronous Paho MQTT v5 client with its connection options, so callers pass topic
 * suffixes that the options resolve into full topics. Subscriptions are cached by subscribe
 * parameters: a repeated topicFlowable call with equal parameters returns the same shared
 * Flowable, and that Flowable's finalizer removes its own cache entry. Both publish overloads
 * resolve the topic the same way and then delegate to client helpers.
 */
package com.fennevik.sqoolcommon.mqtt

import io.reactivex.Completable
import io.reactivex.Flowable
import org.eclipse.paho.mqttv5.client.IMqttAsyncClient
import org.eclipse.paho.mqttv5.common.MqttMessage

data class ClientWithOptions(
    val client: IMqttAsyncClient,
    val options: MQTTConnectionOptions
) {

    /**
     * Declared in the class body, so equals, hashCode and copy ignore it, and a copied instance
     * starts with an empty cache.
     */
    private val subscribedTopics: MutableMap<SubscribeParameters, Flowable<MQTTPayload>> = mutableMapOf()

    fun topicFlowable(suffix: String, qos: Int = 1, device: Boolean = false): Flowable<MQTTPayload> {
        val params = SubscribeParameters(
            topic = options.topic(suffix, device),
            qos = qos
        )
        var existingFlowable = subscribedTopics[params]
        if (existingFlowable == null) {
            // Shared flowable, dropped from the cache once it terminates or is disposed
            existingFlowable = client.topicFlowable(params.topic, qos)
                .doFinally { subscribedTopics.remove(params) }
                .share()
            subscribedTopics[params] = existingFlowable!!
        }

        return existingFlowable!!
    }

    fun publishCompletable(topic: String, message: ByteArray, qos: Int = 0, retain: Boolean = false, device: Boolean = false): Completable {
        return client.publishCompletable(
            topic = options.topic(topic, device),
            message = message,
            qos = qos,
            retain = retain
        )
    }

    fun publishCompletable(topic: String, message: MqttMessage, device: Boolean = false): Completable {
        return client.publishCompletable(
            topic = options.topic(topic, device),
            message = message
        )
    }

    /**
     * subscribed_topics lists the fully resolved topic of each cached subscription, not the suffix
     * the caller passed.
     */
    fun getInformation(): Map<String, Any> =
        mapOf(
            "endpoint" to options.endPoint,
            "username" to options.options.userName,
            "client_id" to options.clientId,
            "subscribed_topics" to subscribedTopics.keys.map { it.topic }
        )

    /**
     * Only empties the cache; it does not dispose existing Flowables, and their later doFinally
     * removals find nothing to remove.
     */
    fun clearSubscriptions() = subscribedTopics.clear()
}
