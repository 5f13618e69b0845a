package com.fennevik.testing

import com.fennevik.sqoolcommon.mqtt.ClientWithOptions
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import com.fennevik.sqoolcommon.mqtt.RxMqttClient
import io.reactivex.Flowable
import java.util.concurrent.TimeUnit
import org.koin.core.context.GlobalContext

/**
 * Closes the started app's MQTT client as its test ends: the app outlives its test in the JVM, and
 * its client, reconnecting by itself under the app's one client id, would push the next started
 * app's client off the broker.
 */
fun closeStartedAppMqtt() {
    val client = GlobalContext.get().get<MQTTManager>().client
    val clients = RxMqttClient::class.java.getDeclaredField("clientWithOptions").apply { isAccessible = true }.get(client) as Flowable<*>
    runCatching { (clients.timeout(10, TimeUnit.SECONDS).blockingFirst() as ClientWithOptions).client }.getOrNull()?.run {
        disconnectForcibly(0, 0, false)
        close()
    }
}
