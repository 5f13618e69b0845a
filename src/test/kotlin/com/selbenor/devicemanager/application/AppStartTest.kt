/*
 * Starts the whole application under Robolectric with the main looper paused and drives it from
 * outside, mostly through a broker client that publishes retained topics and asks commands under
 * one prefix. Each test uses the application, back end and broker client built when the test
 * instance is made. tearDown undoes them and empties the retained scripts topic before anything
 * else, so no script reaches the next test. Because the app works on its own threads, the tests
 * wait on eventually(...) conditions instead of asserting at once, and they read the app's state
 * from the Koin graph the application started.
 */
package com.selbenor.devicemanager.application

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.selbenor.devicemanager.DeviceManagerService
import com.selbenor.devicemanager.MainActivity
import com.selbenor.devicemanager.injection.PLATFORM_EVENT_SUBJECT
import com.selbenor.devicemanager.model.PlatformEvent
import io.reactivex.subjects.PublishSubject
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.AuthenticationOptions
import com.selbenor.devicemanager.authentication.models.SharedDeviceInfo
import com.selbenor.devicemanager.domain.LoginUseCase
import com.selbenor.devicemanager.facts.DeviceFacts
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.util.digest
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.net.wifi.WifiManager
import com.fennevik.testing.BrokerDevice
import com.fennevik.testing.eventually
import com.fennevik.testing.startRequestedService
import com.fennevik.testing.startedAppBackEnd
import com.fennevik.testing.stopStartedApp
import kotlinx.coroutines.runBlocking
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app as it starts: Robolectric creates DeviceManagerApplication from the manifest, which
 * starts Koin and the start chain, then DeviceManagerService; the app then answers commands on the
 * broker its services configuration names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppStartTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own back end, closed
     * in tearDown.
     */
    private val backEnd = startedAppBackEnd(application)
    /**
     * Every topic the tests publish or read starts with this same prefix.
     */
    private val server = BrokerDevice(application, prefix = "/selbenor/")

    @After
    fun tearDown() {
        // On an MQTT broker an empty retained message removes the retained one, so the next test's
        // app is not sent this test's script list.
        server.publish("/selbenor/scripts", "", retained = true)
        server.close()
        backEnd.close()
        // The app is stopped last, after the broker client and back end it talks to are closed.
        stopStartedApp()
    }

    @Test
    fun theStartedAppAnswersOneCommandOfEachHandler() {
        // peekNextStartedService looks at the next recorded start without consuming it, so later
        // tests can peek again; this waits up to the given limit for the service start.
        eventually(30) { shadowOf(application).peekNextStartedService()?.component?.className == "com.selbenor.devicemanager.DeviceManagerService" }
        // The answer is the JSON string, quotes included, which shows the app is on the broker and
        // dispatching commands.
        assertEquals("\"pong\"", server.ask("mqtt", "ping"))
        // The daily reset of the preferred apps is scheduled.
        assertEquals(WorkInfo.State.ENQUEUED,
            WorkManager.getInstance(application).getWorkInfosByTag("ResetPreferredApplicationsWorker").get().single().state)

        // Collects the command name of every CommandHandler in the Koin graph; as a set, handlers
        // sharing a name count once, and the exact equality below fails whenever a handler is
        // added or removed.
        val handlers = GlobalContext.get().getAll<CommandHandler>().map { it.command }.toSet()
        assertEquals(setOf("conf", "facts", "mqtt", "payload", "units", "watcher", "annoy", "scripts", "device", "projection",
            "workers", "order"), handlers)
        // The handler name is the assertion message, so a failure names the category that was not
        // routed.
        handlers.forEach { handler ->
            val command = mapOf("conf" to "digest", "annoy" to "state", "device" to "info", "order" to "nothing").getOrDefault(handler, "list")
            assertFalse(handler, server.ask(handler, command).contains("Unknown category"))
        }
    }

    /** Sends [source] as the script [name] on the started app's scripts topic, as the school's server does. */
    private fun sendScript(name: String, source: String): String {
        // Waits only for some service to be started, not a particular one.
        eventually(30) { shadowOf(application).peekNextStartedService() != null }
        // The digest is computed over these exact bytes, the same bytes the back end serves.
        val script = source.toByteArray()
        val item = "/selbenor/items/scripts/$name"
        // The item's digest is published first and retained, so it is already on the item topic
        // when the app reads the list that names it.
        server.publish(item, "md5:${script.digest("md5")}", retained = true)
        // The list is a JSON array of one object pairing the item topic with the URL the back end
        // serves the script at.
        server.publish("/selbenor/scripts", """[{"topic": "$item", "url": "${backEnd.serve("$name.js", script)}"}]""", retained = true)
        // The "list" reply is the JSON array of item topics the app holds, here exactly this one.
        eventually(60) { server.ask("scripts", "list") == """["$item"]""" }
        return item
    }

    @Test
    fun aScriptSentOnTheScriptsTopicRunsWithTheAppsLibraries() {
        // perform writes one fact at once and another from the callback of an mqtt ping it sends
        // to the app itself through dm.command.
        val item = sendScript("hello", """
            var configurationUnit = { check: function() { return true; }, perform: function() {
                facts.setFact("greeting", "hello from " + context.scriptName);
                dm.command("mqtt", "ping", function(error, value) { facts.setFact("ping", value); });
                return true;
            } };
            """)

        val facts = GlobalContext.get().get<DeviceFacts>()
        // The ping fact comes later from the callback, so the test waits for it; the greeting was
        // set earlier in perform.
        eventually(30) { facts.getString("ping") == "pong" }
        // context.scriptName is the item topic, e.g. "/selbenor/items/scripts/hello" for this
        // script.
        assertEquals("hello from $item", facts.getString("greeting"))
    }

    @Test
    fun aScriptsLibrariesPostANotificationScheduleATaskAddANetworkFetchAFileAndAskThePupil() {
        // The file the script's http call should write the served text into.
        val notes = application.filesDir.resolve("notes.txt")
        sendScript("tidy", """
            var configurationUnit = { check: function() { return true; }, perform: function() {
                notifications.notify({id: 7, title: "Maths at ten"});
                android.schedulePeriodicTask(30, "tidy", function(error, ids) { facts.setFact("task", ids[0]); });
                wifi.addOrUpdate({ssid: "library", securityType: "WPA/WPA2 PSK", password: "secret123", proxy: {type: "none"}});
                executor.http("${backEnd.serve("notes.txt", "Maths at ten".toByteArray())}", "$notes",
                    function(error, path) { facts.setFact("fetched", path); });
                try { notifications.notify(); } catch (e) { facts.setFact("refused", "yes"); }
                executor.install("/nothing.apk", "org.school.maths", false, function(error) { facts.setFact("install", error); });
                dm.dialog("Maths", "The lesson starts", {positive: "Ready", negative: "Later"}, function(error, which) { facts.setFact("choice", which); });
                return true;
            } };
            """)

        val facts = GlobalContext.get().get<DeviceFacts>()
        // Both facts come from callbacks; "task" holds the first id schedulePeriodicTask hands
        // back.
        eventually(30) { facts.getString("task") != null && facts.getString("fetched") != null }
        // The id is a WorkManager request id; its tags carry the "jstasks" tag and the task's
        // name.
        val task = WorkManager.getInstance(application).getWorkInfoById(UUID.fromString(facts.getString("task"))).get()!!
        assertTrue(task.tags.containsAll(listOf("jstasks", "tidy")))
        val posted = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications
        // Exactly one title: the later notify() without arguments was refused, which posted
        // nothing.
        assertEquals(listOf("Maths at ten"), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
        // WifiConfiguration keeps the SSID in double quotes.
        assertTrue(application.getSystemService(WifiManager::class.java)!!.configuredNetworks.any { it.SSID == "\"library\"" })
        // The file holds the bytes the back end served.
        assertEquals("Maths at ten", notes.readText())
        // A bad call throws into the script, which goes on; a file that is no app answers the callback with an error.
        eventually { facts.getString("refused") == "yes" && facts.getString("install")?.contains("isn't the org.school.maths") == true }

        // The dialog is shown asynchronously, so the test waits for it before pressing its
        // negative button.
        eventually { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The callback gets the pressed button's constant, which facts keep as a number.
        eventually { facts.getNumber("choice")?.toInt() == AlertDialog.BUTTON_NEGATIVE }
    }

    @Test
    fun aSharedDeviceSignsThePupilOutWhenItBoots() = runBlocking {
        eventually(30) { shadowOf(application).peekNextStartedService() != null }
        val local = GlobalContext.get().get<AuthenticationLocalRepository>()
        // The options mark the device as shared and must be saved before login, which reads them.
        local.saveAuthentSetting(AuthenticationOptions("school", SharedDeviceInfo(true, false, false, "Lycée", null), null, null))
        // The back end accepts this password, so login succeeds and a token is kept.
        assertTrue(GlobalContext.get().get<LoginUseCase>().login("lea", "secret").isSuccess)

        // On a shared device the boot broadcast signs the pupil out, which clears the kept token.
        application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        eventually { local.token.value == null }
    }

    @Test
    fun theShutdownBroadcastReachesTheAppsReceiver() {
        // A PublishSubject replays nothing, so the test observer is subscribed before the
        // broadcast is sent.
        val events = GlobalContext.get().get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT).test()
        application.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        eventually { events.values().any { it.intent?.action == Intent.ACTION_SHUTDOWN } }
    }

    @Test
    fun theConnectionAndScreenBroadcastsTheServiceFollowsBecomePlatformEvents() {
        // Starts the service Robolectric only recorded, so the receivers it registers follow these
        // broadcasts.
        startRequestedService(application)
        val events = GlobalContext.get().get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT).test()

        // Going from disconnected to connected should give a single WIFI_CHANGE, and screen off
        // gives SCREEN_OFF, in that order.
        application.sendBroadcast(Intent(DeviceManagerService.CONNECTION_CHANGE).putExtra("connected", false))
        application.sendBroadcast(Intent(DeviceManagerService.CONNECTION_CHANGE).putExtra("connected", true))
        application.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Only a connection is a Wi-Fi change; the configuration the app follows sends its own events.
        eventually { events.values().map { it.type }.filter { it != PlatformEvent.Type.CONFIGURED } == listOf(PlatformEvent.Type.WIFI_CHANGE, PlatformEvent.Type.SCREEN_OFF) }
    }

    @Test
    fun theMainScreenShowsTheStatusListAndClosesOnTheLockBroadcast() {
        eventually(30) { shadowOf(application).peekNextStartedService() != null }
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The status list fills asynchronously; any item is enough.
        eventually { activity.findViewById<RecyclerView>(R.id.recycler)!!.adapter!!.itemCount > 0 }

        // KEY_LOCK goes through LocalBroadcastManager, not the system broadcast, and the activity
        // finishes on it.
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("KEY_LOCK"))
        eventually { activity.isFinishing }
    }
}
