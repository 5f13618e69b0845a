/*
 * Tests drive the started DeviceManagerApplication under Robolectric through a BrokerDevice that
 * asks commands ("facts", "device", "annoy", "watcher", "mqtt") and reads or publishes topics
 * under "/selbenor/". Members of the app's Koin graph are fetched directly: the device id, the
 * JsonDeviceFacts store, the status-event observer and the global-action observable. A test either
 * asks a command or pushes StatusEvents into the observer, then awaits what the app publishes.
 * Before awaiting, the current `server.history.size` is taken and passed to `await`, marking where
 * that step's messages begin so that payloads from earlier steps or runs are not matched.
 */
package com.selbenor.devicemanager.status

import android.content.Context
import android.os.BatteryManager
import com.fennevik.common.context.ExecutionContext
import com.fennevik.testing.BrokerDevice
import com.fennevik.testing.eventually
import com.fennevik.testing.startedAppBackEnd
import com.fennevik.testing.stopStartedApp
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.selbenor.devicemanager.application.DeviceManagerApplication
import com.selbenor.devicemanager.configuration.GlobalConfigAction
import com.selbenor.devicemanager.facts.JsonDeviceFacts
import com.selbenor.devicemanager.injection.Ip
import com.selbenor.devicemanager.injection.MemoryInfo
import com.selbenor.devicemanager.injection.STATUS_EVENT_OBSERVER
import com.selbenor.devicemanager.j2v8.library.FactsUploader
import io.reactivex.Observable
import io.reactivex.Observer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.threeten.bp.Instant
import unnamed.GLOBAL_CONFIG_OBSERVABLE

/**
 * What the started app tells the broker about itself: its facts, its status, the retained class
 * status and the process watcher, as its Koin graph joins them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DeviceStatusBrokerTest {

    /**
     * Fields initialise top to bottom, so the Koin lookups below read the graph of the app started
     * here; moving them above `backEnd` changes that order.
     */
    private val application = RuntimeEnvironment.getApplication()
    private val backEnd = startedAppBackEnd(application)
    private val server = BrokerDevice(application, prefix = "/selbenor/")
    private val koin = GlobalContext.get()
    private val deviceId = koin.get<ExecutionContext>().deviceId
    private val facts = koin.get<JsonDeviceFacts>()
    private val statusEvents = koin.get<Observer<StatusEvent<*>>>(STATUS_EVENT_OBSERVER)

    /**
     * The app publishes only once it is on the broker, which it answers then; by then the broker
     * has also handed over what it kept for this device from earlier runs.
     */
    @Before
    fun reachTheApp() {
        assertEquals("\"pong\"", server.ask("mqtt", "ping"))
    }

    @After
    fun tearDown() {
        // Teardown closes the broker client first, then the back end, then stops the app, the
        // reverse of the order the fields set them up.
        server.close()
        backEnd.close()
        stopStartedApp()
    }

    /**
     * Parses the answer as a JSON array of objects and keeps each "name"; an answer that is not an
     * array, such as a handler message, makes it throw.
     */
    private fun names(answer: String) = JsonParser.parseString(answer).asJsonArray.map { it.asJsonObject["name"].asString }

    @Test
    fun factsAreSetListedAndSentToTheLogsService() {
        assertEquals("\"ok\"", server.ask("facts", "set", """{"name": "room", "value": "B12"}"""))
        assertEquals("\"ok\"", server.ask("facts", "set", """{"name": "floor", "value": 2}"""))

        val room = JsonParser.parseString(server.ask("facts", "get", """{"name": "room"}""")).asJsonObject
        assertEquals("B12", room["value"].asString)
        // An unknown fact is no fact: the answer is the handler's message, not a fact.
        assertFalse(server.ask("facts", "get", """{"name": "nothing"}""").contains("value"))
        assertTrue(names(server.ask("facts", "list")).containsAll(listOf("room", "floor")))
        // "other" names no fact, yet excluding it alongside "room" still leaves "floor" in the
        // list.
        names(server.ask("facts", "list_exclude", """{"name": "room, other"}""")).let { assertTrue("floor" in it && "room" !in it) }

        assertEquals("\"ok\"", server.ask("facts", "send"))
        // Polls the local logs service up to 100 times, sleeping 100 ms after each miss (about ten
        // seconds in all). A body counts only on a successful response, and `firstNotNullOf`
        // throws if every try misses.
        val sent = (1..100).firstNotNullOf { _ ->
            OkHttpClient().newCall(Request.Builder().url("https://localhost:8099/device.$deviceId").build()).execute()
                .use { it.body?.string().takeIf { _ -> it.isSuccessful } } ?: null.also { Thread.sleep(100) }
        }
        val logs = JsonParser.parseString(sent).asJsonObject
        assertEquals(deviceId, logs["device_id"].asString)
        assertTrue(logs["facts"].asJsonArray.any { it.asJsonObject["name"].asString == "room" })

        assertEquals("\"ok\"", server.ask("facts", "remove", """{"name": "floor"}"""))
        assertFalse("floor" in names(server.ask("facts", "list")))
        assertEquals("\"ok\"", server.ask("facts", "clear"))
        assertFalse("room" in names(server.ask("facts", "list")))
    }

    @Test
    fun factsKeepTheirTypeInTheirFile() {
        assertEquals("\"ok\"", server.ask("facts", "set", """{"name": "ip", "value": "10.0.0.2"}"""))
        // Each put stores a different value type under its own name; `commit` writes them to
        // facts.json.
        facts.edit().putBoolean("admin", true).putNumber("disk", 12.5).putString("room", "B12")
            .putJson("memoryInfo", JsonParser.parseString("""{"total": 4096}""")).putDate("seen", Instant.parse("2026-01-02T03:04:05Z"))
            .putJson("apps", JsonParser.parseString("""["a","b"]""")).putNull("owner").commit()

        // A second store over the same facts.json, built with the app's Gson and FactsUploader,
        // shows that the values and their types survive the file rather than sitting in the first
        // store's memory.
        val read = JsonDeviceFacts(koin.get<ExecutionContext>().filesDirectory.resolve("facts.json"), koin.get<Gson>(), koin.get<FactsUploader>())
        assertEquals(true, read.getBoolean("admin"))
        // A delta of 0.0 works here because 12.5 is exact in binary floating point.
        assertEquals(12.5, read.getNumber("disk")!!.toDouble(), 0.0)
        assertEquals("B12", read.getString("room"))
        assertEquals(Instant.parse("2026-01-02T03:04:05Z"), read.getDate("seen"))
        assertEquals(2, read.getJson("apps")!!.asJsonArray.size())
        // `isNull` tells a stored null ("owner") apart from a name that was never set ("missing").
        assertTrue(read.isNull("owner"))
        assertFalse(read.isNull("missing"))
        // The facts tagged "ip" and "memoryInfo" are read as their own classes.
        assertTrue(read["ip"] is Ip && read.getString("ip") == "10.0.0.2")
        assertTrue(read["memoryInfo"] is MemoryInfo && read.getJson("memoryInfo")!!.asJsonObject["total"].asInt == 4096)
        // A fact is read as the type of its value: a number is no string.
        assertEquals(null, read.getString("disk"))
    }

    @Test
    fun theDeviceStatusIsPublishedRetainedAfterEachEventAndKeptAsAFact() {
        shadowOf(application.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
        // The app read the battery as it started, before the level was set: it reads it again.
        koin.get<BatteryMonitor>().start()
        // Three events are sent in a row. The awaited status is the one carrying the projection,
        // the last of them, and the checks below then read the lock and battery fields from the
        // app's current status.
        val from = server.history.size
        statusEvents.onNext(LockDeviceEvent(true))
        statusEvents.onNext(StudentLockDeviceEvent(true))
        statusEvents.onNext(ProjectionDeviceEvent("https://screen"))

        val statusTopic = "/selbenor/$deviceId/status"
        server.await(statusTopic, from) { it.contains("\"projectionOn\":true") }
        val status = JsonParser.parseString(server.ask("device", "info")).asJsonObject
        assertEquals(true, status["isLocked"].asBoolean)
        assertEquals(true, status["isDeviceLocked"].asBoolean)
        assertEquals(76, status["batteryLevel"].asInt)
        // The status the app reports is also stored as a fact under DEVICE_STATUS_KEY, and the two
        // must be equal.
        assertEquals(status, facts.getJson(DeviceStatusManager.DEVICE_STATUS_KEY))
        // A command name the "device" handler does not know is answered with this message rather
        // than failing.
        assertEquals("\"Unknown command nothing!\"", server.ask("device", "nothing"))

        // An empty projection URL turns `projectionOn` back to false.
        statusEvents.onNext(ProjectionDeviceEvent(""))
        server.await(statusTopic, from) { it.contains("\"projectionOn\":false") }
    }

    @Test
    fun theRetainedClassStatusFollowsTheStudentLockAndTheProjection() {
        val topic = "/selbenor/classes/devices/$deviceId/status"
        val start = server.history.size
        statusEvents.onNext(StudentLockDeviceEvent(true))
        statusEvents.onNext(BatteryEvent(50))
        statusEvents.onNext(ProjectionDeviceEvent("https://screen"))

        // The battery event leaves no trace in the class status, and the student lock appears as
        // an empty "locked" object. The predicate skips any earlier payload that holds only the
        // lock.
        assertEquals("""{"locked":{},"projection":{"url":"https://screen"}}""", server.await(topic, start) { it.contains("projection") })
        val from = server.history.size
        statusEvents.onNext(StudentLockDeviceEvent(false))
        // Ending the student lock drops the "locked" key and keeps the projection.
        assertEquals("""{"projection":{"url":"https://screen"}}""", server.await(topic, from))
    }

    @Test
    fun theRetainedEnslavementTopicPutsAndEndsTheStudentLock() {
        val enslavement = "/selbenor/classes/devices/$deviceId/enslavement"
        val status = "/selbenor/classes/devices/$deviceId/status"
        val start = server.history.size
        // A retained message on the enslavement topic puts the student lock in place; the class
        // status echoes it, and the "annoy" state reports it.
        server.publish(enslavement, """{"locked":{}}""", retained = true)
        assertEquals("""{"locked":{}}""", server.await(status, start))
        assertTrue(JsonParser.parseString(server.ask("annoy", "state")).asJsonObject["locked"].asBoolean)

        val from = server.history.size
        server.publish(enslavement, "{}", retained = true)
        assertEquals("{}", server.await(status, from))
        assertFalse(JsonParser.parseString(server.ask("annoy", "state")).asJsonObject["locked"].asBoolean)
        // By MQTT rules, an empty retained payload deletes the retained message, so a later run
        // does not start already locked.
        server.publish(enslavement, "", retained = true)
    }

    @Test
    fun theWatcherReportsWhatHappensAndTakesAGlobalAction() {
        // A freshly started watcher is idle and has recorded no states.
        assertEquals("\"IDLE\"", server.ask("watcher", "state"))
        assertEquals("[]", server.ask("watcher", "states"))
        // The display follows the events as the watcher takes them: the broker the app reached.
        eventually { server.ask("watcher", "display").let { it.contains(deviceId) && it.contains("ssl://localhost:8883") } }

        // The test subscriber is attached before the command is asked, so the PAUSE action it
        // triggers is caught; `eventually` then retries until it shows up as the last value.
        val actions = koin.get<Observable<GlobalConfigAction>>(GLOBAL_CONFIG_OBSERVABLE).test()
        assertEquals("\"Ok\"", server.ask("watcher", "global", """{"global_action": "PAUSE"}"""))
        eventually { actions.values().lastOrNull() == GlobalConfigAction.PAUSE }
    }
}
