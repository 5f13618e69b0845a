package com.fennevik.testing

import android.app.Application
import com.fennevik.common.android.AndroidRuntimeContext
import com.fennevik.common.exception.ExceptionLogger
import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.status.CommandManager
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.eclipse.paho.mqttv5.client.IMqttMessageListener
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttSubscription
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.SocketFactory

/**
 * A device of its own on the broker of this machine (mosquitto, started by .ci/run; the endpoint
 * comes from the mqtt.endpoint property), and the school's server that talks to it: it sees every
 * message under the device's prefix and under [extraTopics].
 */
class BrokerDevice(
    application: Application,
    gson: Gson = Gson(),
    vararg extraTopics: String,
    val prefix: String = "school-${UUID.randomUUID()}/"
) : AutoCloseable {
    val endpoint: String = System.getProperty("mqtt.endpoint", "tcp://127.0.0.1:1883")
    // Made by hand: the app's createExecutionContext() installs its Android log handler in
    // java.util.logging, which, under Robolectric, loads it outside the sandbox. The broker lets
    // one client id connect at a time, so each device has an id of its own.
    val executionContext = executionContext(application.filesDir).copy(deviceId = "tablet-${UUID.randomUUID()}")
    val logged = CopyOnWriteArrayList<Throwable>()
    val exceptionLogger = object : ExceptionLogger {
        override fun logException(t: Throwable) {
            logged += t
        }
    }
    val mqttManager = MQTTManager(
        Observable.just(MQTTConfiguration(endpoint, prefix, 30)),
        executionContext,
        AndroidRuntimeContext(application).apply { startMonitoring() },
        PublishSubject.create(),
        SocketFactory.getDefault(),
        exceptionLogger,
        gson,
        "desktop",
        "MQTT_PASSWORD_PLACEHOLDER",
        "CYPHER_KEY_PLACEHOLDER"
    )
    private var commandManager: CommandManager? = null

    /** Every message the server saw, in order. */
    val history = CopyOnWriteArrayList<Pair<String, ByteArray>>()
    private val server = MqttClient(endpoint, "server-${UUID.randomUUID()}", MemoryPersistence()).apply {
        connect()
        val topics = listOf("$prefix#") + extraTopics
        subscribe(topics.map { MqttSubscription(it, 1) }.toTypedArray(),
            topics.map { IMqttMessageListener { topic, message -> history += topic to message.payload } }.toTypedArray())
    }

    /** Starts answering commands with the MQTT handler and [handlers]. */
    fun start(vararg handlers: CommandHandler): CommandManager =
        CommandManager((handlers.toList() + mqttManager).associateBy { it.command }, mqttManager, exceptionLogger)
            .also { commandManager = it; it.start() }

    fun publish(topic: String, payload: String, retained: Boolean = false) =
        server.publish(topic, payload.toByteArray(), 1, retained)

    /** Waits, running the main looper, for the first message on [topic] after [from] that [accept]s. */
    fun await(topic: String, from: Int = 0, seconds: Int = 20, accept: (String) -> Boolean = { true }): String {
        var message: String? = null
        eventually(seconds) {
            message = history.drop(from).firstOrNull { it.first == topic && accept(String(it.second)) }?.let { String(it.second) }
            message != null
        }
        return message!!
    }

    /** Sends a command on the commands topic until a reply comes on the channel's response topic. */
    fun ask(category: String, command: String, arguments: String? = null): String {
        val channel = "channel-${UUID.randomUUID()}"
        val payload = """{"channel": "$channel", "category": "$category", "command": "$command"""" +
                (arguments?.let { """, "arguments": $it}""" } ?: "}")
        val responseTopic = "${prefix}commands/response/$channel"
        repeat(20) {
            val from = history.size
            publish("${prefix}commands", payload)
            try {
                return await(responseTopic, from, 1)
            } catch (e: AssertionError) {
                // not subscribed yet: send it again
            }
        }
        throw AssertionError("no response on $responseTopic")
    }

    override fun close() {
        commandManager?.stop()
        server.disconnect()
        server.close()
    }
}
