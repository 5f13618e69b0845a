/*
 * Runs the app's MQTT command path end to end against a real broker. Each test starts a
 * BrokerDevice, whose CommandManager answers commands published on the prefix's commands topic.
 * Replies are read from the history that the device's server-side client records. BrokerDevice.ask
 * publishes again until a reply lands, so only the reconnect test needs a fixed wait.
 */
package com.fennevik.sqoolcommon.mqtt

import com.fennevik.testing.BrokerDevice
import com.google.gson.Gson
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/**
 * The app's MQTT client against the broker of this machine (mosquitto, started by .ci/run; the
 * endpoint comes from the mqtt.endpoint property, localhost by default).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CommandManagerBrokerTest {

    /**
     * A fresh device per test has a random prefix and device id, and the server subscribes to its
     * own prefix only, so it never sees other runs' messages on the shared broker.
     */
    private val device = BrokerDevice(RuntimeEnvironment.getApplication())

    /**
     * Stops the command manager and disconnects the server client, even after a failed assertion.
     */
    @After
    fun tearDown() = device.close()

    @Test
    fun aPingOnTheCommandsTopicIsAnsweredWithPongOnTheChannelsResponseTopic() {
        device.start()

        assertEquals("\"pong\"", device.ask("mqtt", "ping"))
    }

    @Test
    fun aMalformedCommandIsDroppedAndTheNextOneStillAnswered() {
        device.start()
        assertEquals("\"pong\"", device.ask("mqtt", "ping"))

        // A raw publish, with no reply awaited: the broken JSON must be dropped without reaching
        // the exception logger, which the empty logged list checks below.
        device.publish("${device.prefix}commands", "{not a command")

        assertEquals("\"pong\"", device.ask("mqtt", "ping"))
        assertTrue(device.logged.isEmpty())
    }

    @Test
    fun theClientAnnouncesItselfConnectedAndComesBackAfterAReconnect() {
        device.start()
        assertEquals("\"pong\"", device.ask("mqtt", "ping"))
        val connectedTopic = "${device.prefix}connected/${device.executionContext.deviceId}"
        // A payload of the single byte 1 on connected/<deviceId> marks the client online; the same
        // topic is the last-will topic checked in the naming test.
        assertTrue(device.history.any { it.first == connectedTopic && it.second.contentEquals(byteArrayOf(1)) })

        assertEquals("\"Reconnecting in 3 seconds. Goodbye !\"", device.ask("mqtt", "reconnect"))
        // The reply announces 3 seconds; 3500 ms leaves a half-second margin before pinging the
        // new connection.
        Thread.sleep(3500)

        assertEquals("\"pong\"", device.ask("mqtt", "ping"))
        val info = Gson().fromJson(device.ask("mqtt", "info"), Map::class.java)
        assertEquals(device.endpoint, info["endpoint"])
        assertEquals("selbenor_devicemanager_${device.executionContext.deviceId}", info["client_id"])
    }

    @Test
    fun topicsAreNamedUnderThePrefixForTheDeviceOrAbsolute() {
        // Naming only, with no broker traffic: relative names get the prefix, device = true
        // inserts the device id after it, and a leading slash keeps the name as given.
        val options = MQTTConnectionOptions(device.endpoint, "42", "school/", MqttConnectionOptions())
        assertEquals("school/commands", options.topic("commands"))
        assertEquals("school/42/status", options.topic("status", device = true))
        assertEquals("/global/news", options.topic("/global/news", device = true))
        assertEquals("school/connected/42", options.lastWillTopic)
    }
}
