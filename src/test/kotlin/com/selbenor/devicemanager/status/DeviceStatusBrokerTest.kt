package com.selbenor.devicemanager.status

import android.content.Context
import android.os.BatteryManager
import backend.BackEnd
import com.fennevik.common.android.AndroidRuntimeContext
import com.fennevik.common.services.RetrofitFactory
import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.configuration.ServiceConfiguration
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import com.fennevik.sqoolcommon.configuration.model.ServiceAlternatives
import com.fennevik.sqoolcommon.configuration.model.Services
import com.fennevik.sqoolcommon.mqtt.MqttServerEvent
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import com.fennevik.sqoolcommon.tracking.UiReportingItem
import com.fennevik.testing.BrokerDevice
import com.fennevik.testing.eventually
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.selbenor.devicemanager.api.LogsService
import com.selbenor.devicemanager.configuration.GlobalConfigAction
import com.selbenor.devicemanager.facts.JsonDeviceFacts
import com.selbenor.devicemanager.injection.AddDeviceIdHeaderInterceptor
import com.selbenor.devicemanager.injection.DeviceFactsAdapterFactory
import com.selbenor.devicemanager.j2v8.library.FactsUploader
import com.selbenor.devicemanager.retainedtopics.RetainedStatusTopicManager
import com.selbenor.devicemanager.utils.ProcessWatcher
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.aaronhe.threetengson.ThreeTenGsonAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.threeten.bp.Instant
import retrofit2.converter.gson.GsonConverterFactory

/**
 * What the device tells the broker about itself: its facts, its status, the retained class status
 * and the process watcher, each built as its Koin definition builds it.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DeviceStatusBrokerTest {

    private val application = RuntimeEnvironment.getApplication()
    private val gson: Gson = GsonBuilder().registerTypeAdapterFactory(DeviceFactsAdapterFactory())
        .also { ThreeTenGsonAdapter.registerAll(it) }.create()
    private val backEnd = BackEnd()
    private val device = BrokerDevice(application, gson, "/selbenor/classes/devices/#")
    private val deviceId = device.executionContext.deviceId
    private val services = Observable.just(ConfigurationServices(ServiceAlternatives(), Services(
        MQTTConfiguration(device.endpoint, device.prefix, 30), ServiceConfiguration(backEnd.url),
        ServiceConfiguration(backEnd.url), ServiceConfiguration(backEnd.url))))
    private val logsService = services.map {
        RetrofitFactory(GsonConverterFactory.create(gson), OkHttpClient())
            .getRxRetrofit(it.services.logs.endPoint, interceptors = setOf(AddDeviceIdHeaderInterceptor(deviceId)))
            .create(LogsService::class.java)
    }
    private val factsUploader = FactsUploader(services, logsService, device.executionContext, AndroidRuntimeContext(application))
    private val facts = JsonDeviceFacts(device.executionContext.filesDirectory.resolve("facts.json"), gson, factsUploader)
    private val statusEvents = ReplaySubject.create<StatusEvent<*>>()

    @After
    fun tearDown() {
        device.close()
        backEnd.close()
    }

    @Test
    fun factsAreSetListedAndSentToTheLogsService() {
        device.start(facts)
        assertEquals("\"ok\"", device.ask("facts", "set", """{"name": "room", "value": "B12"}"""))
        assertEquals("\"ok\"", device.ask("facts", "set", """{"name": "floor", "value": 2}"""))

        val room = JsonParser.parseString(device.ask("facts", "get", """{"name": "room"}""")).asJsonObject
        assertEquals("B12", room["value"].asString)
        // An unknown fact is no fact: the answer is the handler's message, not a fact.
        assertFalse(device.ask("facts", "get", """{"name": "nothing"}""").contains("value"))
        assertEquals(listOf("room", "floor"), JsonParser.parseString(device.ask("facts", "list")).asJsonArray.map { it.asJsonObject["name"].asString })
        assertEquals(listOf("floor"), JsonParser.parseString(device.ask("facts", "list_exclude", """{"name": "room, other"}""")).asJsonArray.map { it.asJsonObject["name"].asString })

        assertEquals("\"ok\"", device.ask("facts", "send"))
        val sent = (1..100).firstNotNullOf { _ ->
            OkHttpClient().newCall(Request.Builder().url("${backEnd.url}device.$deviceId").build()).execute()
                .use { it.body?.string().takeIf { _ -> it.isSuccessful } } ?: null.also { Thread.sleep(100) }
        }
        val logs = JsonParser.parseString(sent).asJsonObject
        assertEquals(deviceId, logs["device_id"].asString)
        assertEquals(2, logs["facts"].asJsonArray.size())

        assertEquals("\"ok\"", device.ask("facts", "remove", """{"name": "floor"}"""))
        assertEquals("\"ok\"", device.ask("facts", "clear"))
        assertEquals("[]", device.ask("facts", "list"))
    }

    @Test
    fun factsKeepTheirTypeInTheirFile() {
        facts.edit().putBoolean("admin", true).putNumber("disk", 12.5).putString("room", "B12")
            .putDate("seen", Instant.parse("2026-01-02T03:04:05Z"))
            .putJson("apps", JsonParser.parseString("""["a","b"]""")).putNull("owner").commit()

        val read = JsonDeviceFacts(device.executionContext.filesDirectory.resolve("facts.json"), gson, factsUploader)
        assertEquals(true, read.getBoolean("admin"))
        assertEquals(12.5, read.getNumber("disk")!!.toDouble(), 0.0)
        assertEquals("B12", read.getString("room"))
        assertEquals(Instant.parse("2026-01-02T03:04:05Z"), read.getDate("seen"))
        assertEquals(2, read.getJson("apps")!!.asJsonArray.size())
        assertTrue(read.isNull("owner"))
        assertFalse(read.isNull("missing"))
        // A fact is read as the type of its value: a number is no string.
        assertEquals(null, read.getString("disk"))
    }

    @Test
    fun theDeviceStatusIsPublishedRetainedAfterEachEventAndKeptAsAFact() {
        shadowOf(application.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
        val manager = DeviceStatusManager(statusEvents, gson, facts, device.mqttManager, BatteryMonitor(application, statusEvents))
        device.start(manager, facts)
        statusEvents.onNext(LockDeviceEvent(true))
        statusEvents.onNext(StudentLockDeviceEvent(true))
        statusEvents.onNext(ProjectionDeviceEvent("https://screen"))

        val statusTopic = "${device.prefix}$deviceId/status"
        device.await(statusTopic) { it.contains("\"projectionOn\":true") }
        val status = JsonParser.parseString(device.ask("device", "info")).asJsonObject
        assertEquals(true, status["isLocked"].asBoolean)
        assertEquals(true, status["isDeviceLocked"].asBoolean)
        assertEquals(76, status["batteryLevel"].asInt)
        assertEquals(status, facts.getJson(DeviceStatusManager.DEVICE_STATUS_KEY))
        assertEquals("\"Unknown command nothing!\"", device.ask("device", "nothing"))

        statusEvents.onNext(ProjectionDeviceEvent(""))
        device.await(statusTopic) { it.contains("\"projectionOn\":false") }
    }

    @Test
    fun theRetainedClassStatusFollowsTheStudentLockAndTheProjection() {
        RetainedStatusTopicManager(statusEvents, device.executionContext, device.mqttManager).start()
        val topic = "/selbenor/classes/devices/$deviceId/status"
        statusEvents.onNext(StudentLockDeviceEvent(true))
        statusEvents.onNext(BatteryEvent(50))
        statusEvents.onNext(ProjectionDeviceEvent("https://screen"))

        assertEquals("""{"locked":{},"projection":{"url":"https://screen"}}""", device.await(topic) { it.contains("projection") })
        val from = device.history.size
        statusEvents.onNext(StudentLockDeviceEvent(false))
        assertEquals("""{"projection":{"url":"https://screen"}}""", device.await(topic, from))
    }

    @Test
    fun theWatcherReportsWhatHappensAndTakesAGlobalAction() {
        val processEvents = PublishSubject.create<ProcessEvent<*>>()
        val display = ReplaySubject.create<List<UiReportingItem>>()
        val injected = PublishSubject.create<GlobalConfigAction>()
        val watcher = ProcessWatcher(application, deviceId, processEvents.hide(), display, Observable.just(GlobalConfigAction.PLAY), injected)
        watcher.start()
        device.start(watcher)
        processEvents.onNext(MqttServerEvent(device.endpoint))

        assertEquals("\"IDLE\"", device.ask("watcher", "state"))
        assertEquals("[]", device.ask("watcher", "states"))
        // The display follows the events as the watcher takes them.
        eventually { device.ask("watcher", "display").let { it.contains(deviceId) && it.contains(device.endpoint) && it.contains("PLAY") } }

        val actions = injected.test()
        assertEquals("\"Ok\"", device.ask("watcher", "global", """{"global_action": "PAUSE"}"""))
        actions.assertValue(GlobalConfigAction.PAUSE)
        watcher.stop()
    }
}
