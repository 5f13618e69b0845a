package com.fennevik.sqoolcommon.mqtt

import com.fennevik.common.android.AndroidRuntimeContext
import com.fennevik.common.exception.ExceptionLogger
import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.status.CommandManager
import com.fennevik.testing.executionContext
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.eclipse.paho.mqttv5.client.IMqttMessageListener
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttSubscription
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

/**
 * The app's MQTT client against the broker of this machine (mosquitto, started by .ci/run; the
 * endpoint comes from the mqtt.endpoint property, localhost by default).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CommandManagerBrokerTest {

    private val endpoint = System.getProperty("mqtt.endpoint", "tcp://127.0.0.1:1883")
    private val prefix = "school-${UUID.randomUUID()}/"
    private val application = RuntimeEnvironment.getApplication()
    // Made by hand: the app's createExecutionContext() installs its Android log handler in
    // java.util.logging, which, under Robolectric, loads it outside the sandbox. Each test is a
    // device of its own, since the broker lets one client id connect at a time.
    private val executionContext = executionContext(application.filesDir).copy(deviceId = "tablet-${UUID.randomUUID()}")
    private val logged = mutableListOf<Throwable>()
    private val mqttManager = MQTTManager(
        Observable.just(MQTTConfiguration(endpoint, prefix, 30)),
        executionContext,
        AndroidRuntimeContext(application).apply { startMonitoring() },
        PublishSubject.create(),
        SocketFactory.getDefault(),
        object : ExceptionLogger {
            override fun logException(t: Throwable) {
                logged += t
            }
        },
        Gson(),
        "desktop",
        "MQTT_PASSWORD_PLACEHOLDER",
        "CYPHER_KEY_PLACEHOLDER"
    )
    private val commandManager = CommandManager(mapOf(mqttManager.command to mqttManager), mqttManager, object : ExceptionLogger {
        override fun logException(t: Throwable) {
            logged += t
        }
    })

    /** What the school's server sees: every message on the topics under the prefix. */
    private val received = LinkedBlockingQueue<Pair<String, ByteArray>>()
    private val history = CopyOnWriteArrayList<Pair<String, ByteArray>>()
    private val server = MqttClient(endpoint, "server-${UUID.randomUUID()}", MemoryPersistence()).apply {
        connect()
        subscribe(arrayOf(MqttSubscription("$prefix#", 1)), arrayOf(IMqttMessageListener { topic, message -> received += topic to message.payload; history += topic to message.payload }))
    }

    @After
    fun tearDown() {
        commandManager.stop()
        server.disconnect()
        server.close()
    }

    private fun command(channel: String, command: String) =
        """{"channel": "$channel", "category": "mqtt", "command": "$command"}"""

    /** Publishes [payload] on the commands topic until a reply comes on the channel's response topic. */
    private fun ask(channel: String, payload: String): String {
        val responseTopic = "${prefix}commands/response/$channel"
        repeat(40) {
            server.publish("${prefix}commands", payload.toByteArray(), 1, false)
            val deadline = System.currentTimeMillis() + 500
            while (System.currentTimeMillis() < deadline) {
                val (topic, message) = received.poll(100, TimeUnit.MILLISECONDS) ?: continue
                if (topic == responseTopic) return String(message)
            }
        }
        throw AssertionError("no response on $responseTopic")
    }

    @Test
    fun aPingOnTheCommandsTopicIsAnsweredWithPongOnTheChannelsResponseTopic() {
        commandManager.start()

        assertEquals("\"pong\"", ask("tablet-7", command("tablet-7", "ping")))
    }

    @Test
    fun aMalformedCommandIsDroppedAndTheNextOneStillAnswered() {
        commandManager.start()
        assertEquals("\"pong\"", ask("first", command("first", "ping")))

        server.publish("${prefix}commands", "{not a command".toByteArray(), 1, false)

        assertEquals("\"pong\"", ask("second", command("second", "ping")))
        assertTrue(logged.isEmpty())
    }

    @Test
    fun theClientAnnouncesItselfConnectedAndComesBackAfterAReconnect() {
        commandManager.start()
        assertEquals("\"pong\"", ask("before", command("before", "ping")))
        val connectedTopic = "${prefix}connected/${executionContext.deviceId}"
        assertTrue(history.any { it.first == connectedTopic && it.second.contentEquals(byteArrayOf(1)) })

        assertEquals("\"Reconnecting in 3 seconds. Goodbye !\"", ask("reconnect", command("reconnect", "reconnect")))
        Thread.sleep(3500)

        assertEquals("\"pong\"", ask("after", command("after", "ping")))
        val info = Gson().fromJson(ask("info", command("info", "info")), Map::class.java)
        assertEquals(endpoint, info["endpoint"])
        assertEquals("selbenor_devicemanager_${executionContext.deviceId}", info["client_id"])
    }

    @Test
    fun topicsAreNamedUnderThePrefixForTheDeviceOrAbsolute() {
        val options = MQTTConnectionOptions(endpoint, "42", "school/", MqttConnectionOptions())
        assertEquals("school/commands", options.topic("commands"))
        assertEquals("school/42/status", options.topic("status", device = true))
        assertEquals("/global/news", options.topic("/global/news", device = true))
        assertEquals("school/connected/42", options.lastWillTopic)
    }
}
