/*
 * Checks that ConfigurationObservable loads the services configuration for an environment from the
 * app's assets, and reads a downloaded payload file when no asset exists. It runs under
 * Robolectric for a real Application and files directory. The runtime context serves assets from
 * an in-memory map.
 */
package com.fennevik.sqoolcommon.configuration

import android.app.Application
import com.fennevik.common.context.ConnectionType
import com.fennevik.common.context.L10N
import com.fennevik.common.context.Location
import com.fennevik.common.context.Preferences
import com.fennevik.common.context.RuntimeContext
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import com.fennevik.testing.executionContext
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConfigurationObservableTest {

    private val application: Application = RuntimeEnvironment.getApplication()

    /**
     * Every endpoint is built from one host, so the host shows which file was read.
     */
    private fun servicesJson(mqttHost: String) = """{"serviceAlternatives": {}, "services": {
        "mqtt": {"endPoint": "tcp://$mqttHost:1883", "topic": "school/", "keepAlive": 30},
        "qauldron": {"endPoint": "http://$mqttHost/qauldron"},
        "logs": {"endPoint": "http://$mqttHost/logs"},
        "authentication": {"endPoint": "http://$mqttHost/auth"}}}"""

    /** The app's assets, as the runtime context serves them: one configuration per environment. */
    private val assets = mutableMapOf(
        "config_prod.json" to servicesJson("prod.example"),
        "config_preprod.json" to servicesJson("preprod.example")
    )

    private val runtimeContext = object : RuntimeContext() {
        override val defaultConnection = ConnectionType.FAST
        // Reading the preferences throws, so a load that needed them would fail.
        override val defaultPreferences: Preferences get() = throw UnsupportedOperationException()
        override val defaultLocation: Single<Location> = Single.never()
        override val defaultL10N = L10N(Locale.FRANCE, "fr", "EUR")
        override fun getString(resourceId: Int) = application.getString(resourceId)
        override fun getString(resourceName: String) = resourceName
        override fun decypher(encodedKey: String, cypherKey: String) = encodedKey
        override val buildDeviceId = "device"
        // File changes never emit.
        override fun fileObservable(file: File): Observable<File> = Observable.never()
        // An unknown asset id gives null, as config_school.json does.
        override fun getStaticAssetInputStream(assetId: String): InputStream? = assets[assetId]?.byteInputStream()
    }

    /**
     * The environment goes into the execution context, and the first emitted configuration is
     * taken within ten seconds.
     */
    private fun load(environment: String): ConfigurationServices =
        ConfigurationObservable<ConfigurationServices>(
            executionContext(application.filesDir, environment), runtimeContext, Gson(), ConfigurationServices::class.java
        ).observable.timeout(10, TimeUnit.SECONDS).blockingFirst()

    @Test
    fun theServicesConfigurationIsTheEnvironmentsOwn() {
        // preprod reads config_preprod.json, including its keepAlive of 30.
        assertEquals(
            MQTTConfiguration("tcp://preprod.example:1883", "school/", 30),
            load("preprod").services.mqtt
        )
        assertEquals("http://prod.example/auth", load("prod").services.authentication.endPoint)
    }

    @Test
    fun withoutAnAssetTheDownloadedPayloadIsUsed() {
        // With no config_school.json asset, the file under filesDir/config_payload is read
        // instead.
        application.filesDir.resolve("config_payload").apply { mkdirs() }
            .resolve("config_school.json").writeText(servicesJson("school.example"))

        assertEquals("http://school.example/logs", load("school").services.logs.endPoint)
    }
}
