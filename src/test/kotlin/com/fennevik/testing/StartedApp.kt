package com.fennevik.testing

import android.app.Application
import android.provider.Settings
import backend.BackEnd
import com.selbenor.devicemanager.DeviceManagerService
import com.selbenor.devicemanager.configuration.ScriptWorkerFactory
import com.fennevik.sqoolcommon.mqtt.ClientWithOptions
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import com.fennevik.sqoolcommon.mqtt.RxMqttClient
import io.reactivex.Flowable
import java.io.File
import java.util.concurrent.TimeUnit
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The pupils the sign-in stand-in knows, written in [folder]: lea, and tom, whose account must
 * first be set up through the browser.
 */
fun pupils(folder: File): File = File(folder, "users.json").apply {
    writeText("""{"lea": {"password": "secret", "name": "Lea Martin", "given_name": "Lea", "family_name": "Martin",
        "uai": "0750001A", "user_id": "42", "organization_id": "7"},
        "tom": {"password": "secret", "name": "Tom Petit", "given_name": "Tom", "family_name": "Petit",
        "uai": "0750001A", "user_id": "43", "organization_id": "7", "setUp": false}}""")
}

/** The back-end stand-in where the started app's services configuration points: port 8099, over HTTPS, knowing the [pupils]. */
fun startedAppBackEnd(application: Application) = BackEnd(8099, pupils(application.cacheDir), localTls())

/**
 * Does what a device does with the started app's request to start its service, which Robolectric
 * only records: creates DeviceManagerService, which registers its receivers, on a device set up.
 * WorkManager is started again as the app configures it, told that this process is the app's own
 * (Robolectric's application info names no process), so that it runs the app's work.
 */
fun startRequestedService(application: Application): DeviceManagerService {
    startWorkManager(application, GlobalContext.get().get<ScriptWorkerFactory>())
    Settings.Global.putInt(application.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
    Settings.Secure.putInt(application.contentResolver, "user_setup_complete", 1)
    eventually(30) { shadowOf(application).peekNextStartedService() != null }
    return Robolectric.buildService(DeviceManagerService::class.java, shadowOf(application).nextStartedService).create().startCommand(0, 1).get()
}

/** Ends a started app's test: its WorkManager, its MQTT client and Koin go with it. */
fun stopStartedApp() {
    dropWorkManager()
    closeStartedAppMqtt()
    stopKoin()
}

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
