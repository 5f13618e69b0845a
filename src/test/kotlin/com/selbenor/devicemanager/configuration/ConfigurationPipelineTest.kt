/*
 * Tests the started app's configuration pipeline end to end. configure() publishes a retained list
 * naming one item topic, along with that item's digest. The back end serves the item's JSON of
 * units and each unit's payload jar, and the test reads the outcome from the app's Koin subjects
 * and files. Process events are copied into a ReplaySubject when the test instance is built, so
 * statuses() and the assertions see everything emitted since, and configurations keeps each map
 * the topic handler emits. reachTheApp blocks on a ping before each test, and tearDown empties the
 * retained configuration. A few tests build stages apart instead: a private Koin application and
 * bare transformers.
 */
package com.selbenor.devicemanager.configuration

import android.app.AlarmManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.work.Data
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fennevik.common.android.yinInstallDirectory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.firstinstall.InstallationContext
import com.fennevik.firstinstall.InstallationStatus
import com.fennevik.firstinstall.InstallationUnitStatus
import com.fennevik.scriptrunner.ScriptRunEvent
import com.fennevik.scriptrunner.ScriptState
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import com.fennevik.sqoolcommon.util.digest
import com.fennevik.testing.BrokerDevice
import com.fennevik.testing.SigningKeys
import com.fennevik.testing.eventually
import com.fennevik.testing.startRequestedService
import com.fennevik.testing.startedAppBackEnd
import com.fennevik.testing.stopStartedApp
import com.google.gson.Gson
import com.selbenor.devicemanager.application.DeviceManagerApplication
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.facts.DeviceFacts
import com.selbenor.devicemanager.injection.PLATFORM_EVENT_SUBJECT
import com.selbenor.devicemanager.injection.PROCESS_EVENT_SUBJECT
import com.selbenor.devicemanager.injection.PayloadFileHandlerFactory
import com.selbenor.devicemanager.injection.PayloadDownloadTransformerDefinition
import com.selbenor.devicemanager.injection.PayloadGarbageCollectorFactory
import com.selbenor.devicemanager.model.JarPayloadItem
import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.shortcuts.LauncherDatabaseHelper
import com.selbenor.devicemanager.utils.deviceConfigurationFile
import com.selbenor.devicemanager.utils.payloadsDirectory
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.Subject
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import launcher.LauncherFavoritesProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import unnamed.GLOBAL_CONFIG_INJECTER
import unnamed.GLOBAL_CONFIG_OBSERVABLE

/**
 * What the started app does with the configuration it is sent: the configuration topic names its
 * items, each item's file is fetched from the back-end stand-in, and each unit's payload is
 * downloaded and kept only when the school's certificate signed it. The classes are the app's, from
 * its Koin graph.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ConfigurationPipelineTest {

    private val application = RuntimeEnvironment.getApplication()
    private val backEnd = startedAppBackEnd(application)
    private val device = BrokerDevice(application, prefix = "/selbenor/")
    private val koin = GlobalContext.get()
    private val gson = koin.get<Gson>()
    private val context = koin.get<ExecutionContext>()
    /**
     * The project's keys, which sign the payloads the app accepts; SigningKeys(..., "stranger")
     * makes keys from another certificate.
     */
    private val keys = SigningKeys.project(application.cacheDir)
    /** The app's process events, which come on its threads: read as copies, while more may come. */
    private val processEvents = ReplaySubject.create<ProcessEvent<*>>().also { koin.get<Subject<ProcessEvent<*>>>(PROCESS_EVENT_SUBJECT).subscribe(it) }
    /** The threads the payload statuses are listed on: the download transformer's state is kept on the main thread alone. */
    private val statusThreads = koin.get<Subject<ProcessEvent<*>>>(PROCESS_EVENT_SUBJECT)
        .filter { it is PayloadStatusListEvent }.map { Thread.currentThread() }.test()
    private val platformEvents = koin.get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT)
    /**
     * Feeding a GlobalConfigAction here puts it into the app as if a topic had sent it.
     */
    private val globalAction = koin.get<Observer<GlobalConfigAction>>(GLOBAL_CONFIG_INJECTER)
    private val handler = koin.get<ConfigurationTopicHandler>()
    /**
     * A replay, so checks see every configuration map, including those emitted before the check
     * began.
     */
    private val configurations = ReplaySubject.create<Map<String, JarPayloadItem>>().also { handler.configurationObservable.subscribe(it) }

    /** The app is on the broker once it answers: what is published from then on reaches it. */
    @Before
    fun reachTheApp() {
        // ask blocks until the reply, so anything published later is received by the subscribed
        // app.
        assertEquals("\"pong\"", device.ask("mqtt", "ping"))
    }

    @After
    fun tearDown() {
        // An empty retained message removes the retained configuration list on the broker.
        device.publish("/selbenor/configuration", "", retained = true)
        device.close()
        backEnd.close()
        stopStartedApp()
    }

    /** A payload jar of one script, signed by [signer]; [tamper] changes the script after signing. */
    private fun payloadJar(name: String, signer: SigningKeys = keys, tamper: Boolean = false): ByteArray {
        // The directory holds one script; signDirectory is expected to leave the signed jar at
        // cacheDir/<name>.jar, which is read back next.
        val directory = File(application.cacheDir, name).apply { mkdirs() }
        File(directory, "payload.js").writeText("result = true;")
        signer.signDirectory(directory)
        val signed = File(application.cacheDir, "$name.jar")
        if (!tamper) return signed.readBytes()
        val tampered = File(application.cacheDir, "$name-tampered.jar")
        // Copies every entry under its name and rewrites only payload.js, so the signature entries
        // still describe the old script.
        JarFile(signed).use { jar ->
            JarOutputStream(tampered.outputStream()).use { out ->
                jar.entries().asSequence().forEach { entry ->
                    out.putNextEntry(JarEntry(entry.name))
                    if (entry.name == "payload.js") out.write("result = false;".toByteArray())
                    else jar.getInputStream(entry).use { it.copyTo(out) }
                }
            }
        }
        return tampered.readBytes()
    }

    /** The unit [unit] running payload [id], as its configuration item names it. */
    private fun unit(unit: String, id: Int, jar: ByteArray, options: String = "{}", triggers: String = """["configuration"]""", payloadName: String = unit,
                     condition: String = "true"): String {
        // The jar's URL on the back end, keyed by payload id, e.g. "payload-7.jar".
        val payloadUrl = backEnd.serve("payload-$id.jar", jar)
        // One "name": {...} member; the md5 digest and size are taken from these same bytes, and
        // "when" holds the script that decides whether the unit is kept.
        return """"$unit": {"description": "$unit", "payload": {"id": $id, "name": "$payloadName", "digest": "md5:${jar.digest("md5")}",
            "size": ${jar.size}, "url": "$payloadUrl"}, "options": $options, "triggers": $triggers, "when": "$condition"}"""
    }

    /** Sends the configuration: its one item names the unit [unit] running payload [id], and the [other] units. */
    private fun configure(unit: String, id: Int, jar: ByteArray, options: String = "{}", triggers: String = """["configuration"]""", payloadName: String = unit,
                          condition: String = "true", other: List<String> = emptyList()) {
        // Joins the units into one JSON object, e.g. {"wifi": {...}, "greeter": {...}}.
        val units = (listOf(unit(unit, id, jar, options, triggers, payloadName, condition)) + other).joinToString(", ", "{", "}")
        // With the prefix "/selbenor/", the "wifi" unit's item topic is "/selbenor/items/wifi".
        val itemTopic = "${device.prefix}items/$unit"
        val itemUrl = backEnd.serve("$unit.json", units.toByteArray())
        // Both are retained: the list names the item topic, and the item topic carries the digest
        // of the JSON served.
        device.publish("${device.prefix}configuration", """[{"topic": "$itemTopic", "url": "$itemUrl"}]""", retained = true)
        device.publish(itemTopic, "md5:${units.digest("md5")}", retained = true)
    }


    /**
     * Flattens every status list seen so far; last { } then gives the latest status of one payload
     * id.
     */
    private fun statuses() = processEvents.values.filterIsInstance<PayloadStatusListEvent>().flatMap { it.value }

    @Test
    fun aConfiguredUnitsPayloadIsDownloadedVerifiedAndKeptAndRestartedOnCommand() {
        configure("wifi", 7, payloadJar("wifi"))

        // configurations holds maps keyed by unit name; the cast lets containsKey take a String.
        eventually(30) { configurations.values.any { (it as Map<*, *>).containsKey("wifi") } }
        // Payload 7 is unpacked under payloadsDirectory/7/payload.
        assertEquals("result = true;", context.payloadsDirectory.resolve("7/payload/payload.js").readText())
        assertEquals(SingleJarManager.State.OK, statuses().last { it.id == 7 }.status.state)
        // The "config" command's answer, turned to JSON, names the configured unit.
        assertTrue(gson.toJson(handler.handleCommand(com.fennevik.sqoolcommon.status.Command(command = "config")).blockingGet()).contains("wifi"))

        // A restart sends a new configuration map, so the count grows past this value.
        val before = configurations.values.size
        assertEquals("\"ok\"", device.ask("payload", "restart", """{"id": 7}"""))
        eventually(30) { configurations.values.size > before }
        assertTrue(context.payloadsDirectory.resolve("7/payload/payload.js").exists())
        // Every status list came on the main looper's thread.
        assertEquals(setOf(application.mainLooper.thread), statusThreads.values().toSet())
    }

    @Test
    fun aUnitIsKeptOnlyWhenItsWhenScriptGivesTrue() {
        // The "when" script sees the unit's name as context.scriptName and the event that runs it
        // as context.trigger.
        val condition = "context.scriptName === 'kept' && context.trigger === 'configuration'"
        configure("kept", 5, payloadJar("kept"), condition = condition)
        eventually(30) { configurations.values.any { (it as Map<*, *>).containsKey("kept") } }

        // This configuration replaces the last; "dropped" fails the condition, so the map is empty
        // and the saved configuration file is "{}".
        configure("dropped", 6, payloadJar("dropped"), condition = condition)
        eventually(30) { (configurations.values.last() as Map<*, *>).isEmpty() }
        assertEquals("{}", context.deviceConfigurationFile.readText())
    }

    @Test
    fun aPayloadTamperedWithAfterSigningIsRefusedAndReported() {
        configure("vpn", 8, payloadJar("vpn", tamper = true))

        // Payload 8 must reach the ERROR state.
        eventually(30) { statuses().any { it.id == 8 && it.status.state == SingleJarManager.State.ERROR } }
        // A file whose digest no longer matches its signature is a file error, as for installed units.
        assertEquals(SingleJarManager.Error.OTHER, statuses().last { it.id == 8 }.status.error)
        // An error event also names the unit.
        assertTrue(processEvents.values.any { it is PayloadErrorEvent && it.value.name == "vpn" })
        // Nothing of the refused payload is unpacked.
        assertTrue(!context.payloadsDirectory.resolve("8/payload").exists())
    }

    @Test
    fun aPayloadSignedByAnotherCertificateIsRefused() {
        configure("apps", 9, payloadJar("apps", signer = SigningKeys(application.cacheDir, "stranger")))

        // Payload 9 is signed by other keys, so it is refused.
        eventually(30) { statuses().any { it.id == 9 && it.status.state == SingleJarManager.State.ERROR } }
        // The error is SIGNATURE, not OTHER as for a tampered file.
        assertEquals(SingleJarManager.Error.SIGNATURE, statuses().last { it.id == 9 }.status.error)
    }

    /**
     * Lazy, so the graph is asked only in the tests that use them.
     */
    private val facts by lazy { koin.get<DeviceFacts>() }
    private val authentication by lazy { koin.get<AuthenticationLocalRepository>() }

    @Test
    fun aWifiUnitAddsItsNetworkOnceTheConfigurationComesAndUnitsAreListed() {
        val wifiManager = application.getSystemService(WifiManager::class.java)!!
        // Wi-Fi is switched on so the unit can add its network.
        wifiManager.isWifiEnabled = true
        // The network's status is kept in a file named from its name, which here encodes with a "/".
        shadowOf(wifiManager).setScanResults(listOf(ScanResult().apply { SSID = "Salle Noël" }))
        configure("wifi", 11, payloadJar("wifi"), """{"ssid": "Salle Noël", "securityType": "WPA/WPA2 PSK", "password": "secret123",
            "proxy": {"type": "manual", "proxyHostName": "proxy.school", "proxyPort": 3128, "disableProxy": "intranet.school,ent.school"}}""")

        // SSIDs are kept quoted; the unit's run may take up to 60 s here.
        eventually(60) { wifiManager.configuredNetworks.any { it.SSID == "\"Salle Noël\"" } }
        // The comma-separated disableProxy option becomes the proxy's exclusion list, in order.
        assertEquals(listOf("intranet.school", "ent.school"), wifiManager.configuredNetworks.single().httpProxy.exclusionList.toList())
        // The unit's script run ends in OK.
        eventually { processEvents.values.any { it is ScriptRunEvent && it.value.name == "wifi" && it.value.state == ScriptState.OK } }
        // "list" maps each unit name to its triggers.
        assertEquals("""{"wifi":["configuration"]}""", device.ask("units", "list"))

        // A proxy that asks for a sign-in goes through the proxy app, which this device lacks: the network is left without one.
        configure("wifi", 11, payloadJar("wifi"), """{"ssid": "Salle Noël", "securityType": "WPA/WPA2 PSK", "password": "secret123",
            "proxy": {"type": "manual", "proxyHostName": "proxy.school", "proxyPort": 3128, "proxyUser": "lea", "proxyPassword": "secret"}}""")
        // Resending the unit updates the same network, so single() still holds.
        eventually(60) { wifiManager.configuredNetworks.single().httpProxy?.host != "proxy.school" }
        assertEquals(null, wifiManager.configuredNetworks.single().httpProxy?.host)
    }

    @Test
    fun theNativeUnitsConfigureTheSignInWithItsFactsTheShutdownAlarmAndTheFileShare() {
        // The payload name is set apart from the unit name here; the test relies on it to reach
        // the sign-in unit that saves these options.
        configure("signin", 13, payloadJar("signin"), """{"realm_name": "school", "is_shared_device": {"isShared": true}}""",
            payloadName = "Android authentication setting package")
        // The facts are written once the setting is saved.
        eventually(30) { facts.getString("realm_name") == "school" }
        // The options' is_shared_device and realm_name are now the saved settings.
        assertTrue(runBlocking { authentication.isSharedDevice() })
        assertEquals("school", runBlocking { authentication.getRealm() })

        val alarms = shadowOf(application.getSystemService(AlarmManager::class.java))
        // A time already past today, this very minute, is taken tomorrow.
        val now = Calendar.getInstance()
        configure("shutdown", 14, payloadJar("shutdown"), """{"isActive": true, "hourOfTheDay": ${now[Calendar.HOUR_OF_DAY]}, "minute": ${now[Calendar.MINUTE]}}""",
            payloadName = "Shutdown paq")
        eventually(30) { alarms.scheduledAlarms.isNotEmpty() }
        val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtTime }
        // For example, at 10:42:30 the alarm is set for 10:42 tomorrow: same hour and minute, but
        // later than now.
        assertEquals(listOf(now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE]), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
        assertTrue(at.timeInMillis > System.currentTimeMillis())

        // The share unit starts an activity whose CONF_DATA extra holds the share's settings.
        configure("share", 15, payloadJar("share"), """{"uri": "smb://files.school/pupils", "user": "lea", "password": "secret"}""",
            payloadName = "SmbConfiguration")
        eventually(30) { shadowOf(application).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the activity start the line before only peeked at.
        assertTrue(shadowOf(application).nextStartedActivity.getStringExtra("CONF_DATA")!!.contains("smb://files.school/pupils"))
    }

    @Test
    fun globalActionsComeFromBothTopicsAndTheWatcherAndResetCleansTheConfiguration() {
        val actions = koin.get<Observable<GlobalConfigAction>>(GLOBAL_CONFIG_OBSERVABLE).test()
        // PLAY comes with no topic sending an action, so it is awaited first.
        eventually { actions.values().contains(GlobalConfigAction.PLAY) }

        // The same action is read from the general Android topic and from the device's own topic,
        // and the last one sent wins.
        device.publish("${device.prefix}android/configuration", """{"global_action": "PAUSE"}""")
        eventually { actions.values().last() == GlobalConfigAction.PAUSE }
        device.publish("${device.prefix}android/24022846/configuration", """{"global_action": "STOP"}""")
        eventually { actions.values().last() == GlobalConfigAction.STOP }

        // A configuration file and a payload directory exist before the reset, so their removal
        // shows what RESET does.
        val configuration = context.deviceConfigurationFile.apply { writeText("{}") }
        val payload = context.payloadsDirectory.resolve("3/payload").apply { mkdirs() }
        // The watcher's "global" command injects the action and answers "Ok".
        assertEquals("\"Ok\"", device.ask("watcher", "global", """{"global_action": "RESET"}"""))
        eventually { actions.values().last() == GlobalConfigAction.RESET && !configuration.exists() && !payload.exists() }
    }

    @Test
    fun aConfigurationSignedByTheSchoolOnMountedMediaIsMergedUntilUnmounted() {
        // Writes the units, signed as a JWS by signer, into the media configuration file under a
        // directory in the cache; that directory's URI is what the mount broadcasts carry.
        fun media(name: String, signer: SigningKeys): File {
            val jar = payloadJar(name)
            val units = """{"$name": {"description": "$name", "payload": {"id": 16, "name": "$name", "digest": "md5:${jar.digest("md5")}",
                "size": ${jar.size}, "url": "${backEnd.serve("$name.jar", jar)}"}, "options": {}, "triggers": ["configuration"]}}"""
            return File(application.cacheDir, name).apply {
                resolve(MountedMediaConfigurationObservable.SDCARD_CONFIGURATION_FILE).apply { parentFile!!.mkdirs() }.writeText(signer.jws(units))
            }
        }
        // Only the latest configuration map counts.
        fun merged(name: String) = (configurations.values.last() as Map<*, *>).containsKey(name)
        // The school's list of configuration items, empty here: the media's is merged with it once
        // the app has the list (each new list follows the media again from then on).
        device.publish("${device.prefix}configuration", "[]", retained = true)
        eventually(30) { device.ask("conf", "groups") == "[]" }
        startRequestedService(application)
        // Media signed by other keys is ignored, so "stick" is never merged.
        application.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(media("stick", SigningKeys(application.cacheDir, "stranger")))))
        val usb = media("usb", keys)
        application.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)))
        eventually(30) { configurations.values.isNotEmpty() && merged("usb") }
        assertFalse(merged("stick"))

        // Unmounting removes the media's units from the next map.
        application.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)))
        eventually(30) { !merged("usb") }
    }

    @Test
    fun garbageCollectionRemovesOnlyThePayloadsNoLongerNamed() {
        // The collector is given ids {2, 5, 7}: "2" and "5" are named, "notes" is no id, and "1"
        // is not named, so it is removed.
        val kept = listOf("2", "5", "notes").map { context.payloadsDirectory.resolve(it).apply { mkdirs() } }
        val gone = context.payloadsDirectory.resolve("1").apply { mkdirs() }
        // A private Koin application holding only the collector and what it needs, apart from the
        // app's graph.
        koinApplication {
            modules(module {
                single { context }
                single(definition = PayloadFileHandlerFactory)
                single(named("PayloadIdObservable")) { Observable.just(setOf(2, 5, 7)) }
                single(definition = PayloadGarbageCollectorFactory)
            })
        }.koin.get<PayloadGarbageCollector>().start()

        eventually { !gone.exists() }
        assertTrue(kept.all { it.exists() })
    }

    @Test
    fun theFirstInstallRunsUnderTheInstallAction() {
        // Emptied first, so no earlier install is left behind.
        val base = yinInstallDirectory.apply { deleteRecursively() }
        val install = InstallationContext(base)
        base.resolve("first").apply { mkdirs() }.resolve("index.js")
            .writeText("var configurationUnit = { check: function() { return true; }, perform: function() { return true; } };")
        // The unit directory is signed, and the unit list is written as a JWS signed by the same
        // keys.
        keys.signDirectory(base.resolve("first"))
        install.unitsFile.writeText(keys.jws("""[{"name": "first", "payloadDirectory": "first", "description": "first"}]"""))
        // The app takes the default action 3 s after it starts when no topic names one, and that
        // action would end an install sent before it: the install is sent once it is in force.
        val actions = koin.get<Observable<GlobalConfigAction>>(GLOBAL_CONFIG_OBSERVABLE).test()
        eventually { actions.values().contains(GlobalConfigAction.PLAY) }

        // The install is sent only after PLAY has arrived.
        globalAction.onNext(GlobalConfigAction.INSTALL)
        eventually(30) {
            processEvents.values.filterIsInstance<InstallationEvent>().lastOrNull()?.value?.status == InstallationStatus.Done
        }
        // The one unit listed ran.
        assertEquals(InstallationUnitStatus.Executed, processEvents.values.filterIsInstance<InstallationEvent>().last().value.unitStates.single().status)
        // Removed so later tests start with no install.
        base.deleteRecursively()
    }

    @Test
    fun aUnitRunsOnTheEventsOfItsTriggersOnlyAndNotWhileTheGlobalActionStopsRuns() {
        // The unit's network is not around: each run scans, finds it missing and ends. A script unit
        // runs before it (units run in the order of their names), on a thread that ends with it.
        shadowOf(application.getSystemService(WifiManager::class.java)).setScanResults(listOf(ScanResult().apply { SSID = "school" }))
        // The wifi unit wants "elsewhere", but the scan shows only "school"; both units run on
        // "wifi_change" only.
        configure("wifi", 13, payloadJar("wifi"), """{"ssid": "elsewhere", "securityType": "none", "proxy": {"type": "none"}}""",
            triggers = """["wifi_change"]""", other = listOf(unit("greeter", 15, payloadJar("greeter"), triggers = """["wifi_change"]""")))
        // Units are listed by name, so "greeter" comes first.
        eventually(30) { device.ask("units", "list") == """{"greeter":["wifi_change"],"wifi":["wifi_change"]}""" }
        // Counts only the wifi unit's runs.
        fun runs() = processEvents.values.count { it is ScriptRunEvent && it.value.name == "wifi" }

        // BOOT is not a trigger of either unit, so only the WIFI_CHANGE runs the wifi unit, once.
        platformEvents.onNext(PlatformEvent(PlatformEvent.Type.BOOT))
        platformEvents.onNext(PlatformEvent(PlatformEvent.Type.WIFI_CHANGE))
        eventually { runs() == 1 }
        // Once STOP is in force, a WIFI_CHANGE runs nothing; the sleep gives a run time to show up
        // before the count is checked again.
        globalAction.onNext(GlobalConfigAction.STOP)
        platformEvents.onNext(PlatformEvent(PlatformEvent.Type.WIFI_CHANGE))
        Thread.sleep(500)
        eventually { runs() == 1 }
    }

    /** Both stages of the pipeline pass a failure of their source on, and let go of it when their own subscriber leaves. */
    @OptIn(KoinInternalApi::class)
    @Test
    fun theMergingAndTheDownloadStagesPassErrorsOnAndLetGoOfTheirSourceWhenLeft() {
        // The merging transformer alone: a disposed subscriber must leave topics with no
        // observers.
        val topics = PublishSubject.create<Collection<KeyedObservable<String, Payloads>>>()
        val merging = ObservableCollectionTransformer<String, Payloads>()
        topics.compose(merging).test().dispose()
        assertFalse(topics.hasObservers())
        val merged = topics.compose(merging).test()
        topics.onError(IllegalStateException("topics"))
        merged.assertError { it.message == "topics" }

        val configurations = PublishSubject.create<Payloads>()
        // The download transformer is made from its Koin definition, with the root scope and no
        // parameters.
        val download = PayloadDownloadTransformerDefinition(koin.scopeRegistry.rootScope, parametersOf())
        configurations.compose(download).test().dispose()
        assertFalse(configurations.hasObservers())
        val downloaded = configurations.compose(download).test()
        configurations.onError(IllegalStateException("configurations"))
        downloaded.assertError { it.message == "configurations" }
    }

    @Test
    fun aHomeScreenUnitPutsTheShortcutsOfItsAppsOnTheLauncher() {
        // The provider answers the content URIs under this authority.
        Robolectric.setupContentProvider(LauncherFavoritesProvider::class.java, "com.android.launcher3.settings")
        val maths = ComponentName("com.example.maths", "com.example.maths.Main")
        // The maths app is installed with an icon and a launcher activity, so the unit can build
        // its shortcut.
        shadowOf(application.packageManager).apply {
            installPackage(PackageInfo().apply {
                packageName = maths.packageName
                applicationInfo = ApplicationInfo().apply { packageName = maths.packageName }
            })
            setApplicationIcon(maths.packageName, BitmapDrawable(application.resources, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)))
            addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(maths.packageName),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = maths.packageName; name = maths.className } })
        }
        configure("home", 12, payloadJar("home"), """{"applications": [{"applicationLabel": "Maths", "applicationId": "com.example.maths"}]}""",
            payloadName = "Personnalisation page d'accueil")

        val favorites = Uri.parse("content://com.android.launcher3.settings/favorites")
        eventually(30) {
            // The shortcut's title is the label given, and its intent names the app.
            application.contentResolver.query(favorites, arrayOf("title", "intent"), null, null, null)!!.use { cursor ->
                cursor.moveToFirst() && cursor.getString(0) == "Maths" && cursor.getString(1).contains("com.example.maths")
            }
        }
    }

    @Test
    fun aWidgetIsPutWhereAllTheCellsItSpansAreFree() {
        Robolectric.setupContentProvider(LauncherFavoritesProvider::class.java, "com.android.launcher3.settings")
        val favorites = Uri.parse("content://com.android.launcher3.settings/favorites")
        // Two 1×1 items fill cells (0,1) and (2,1) of screen 0.
        listOf(0, 2).forEach { x ->
            application.contentResolver.insert(favorites, ContentValues().apply {
                put("container", -100); put("screen", 0); put("cellX", x); put("cellY", 1); put("spanX", 1); put("spanY", 1); put("itemType", 1)
            })
        }
        // A widget two cells wide and one high, in row 1, cannot start at x 1, because it would
        // cover the item at x 2; cells (3,1) and (4,1) are free, so it goes to (3,1).
        koin.get<LauncherDatabaseHelper>().addWidgetContentValues(2, 1, "com.example/.Widget")
        application.contentResolver.query(favorites, arrayOf("cellX", "cellY"), "appWidgetProvider = ?", arrayOf("com.example/.Widget"), null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(listOf(3, 1), listOf(it.getInt(0), it.getInt(1)))
        }
    }

    @Test
    fun aPeriodicScriptTaskRunsItsUnitInTheScriptWorkerAndTheWorkersCommandFollowsAndCancelsIt() {
        val wifiManager = application.getSystemService(WifiManager::class.java)!!
        wifiManager.isWifiEnabled = true
        // The scan shows the network the unit configures.
        shadowOf(wifiManager).setScanResults(listOf(ScanResult().apply { SSID = "school"; BSSID = "02:00:00:00:00:01" }))
        // The app's WorkManager, made to run its work (and the service it starts).
        startRequestedService(application)
        // The unit's only trigger is "boot", so it runs here only through the task enqueued below.
        configure("wifi", 14, payloadJar("wifi"), """{"ssid": "school", "securityType": "WPA/WPA2 PSK", "password": "secret123", "proxy": {"type": "none"}}""",
            triggers = """["boot"]""")
        eventually(30) { device.ask("units", "list") == """{"wifi":["boot"]}""" }

        // What android.schedulePeriodicTask enqueues for a script's task named after its unit.
        val task = PeriodicWorkRequestBuilder<ScriptWorker>(16, TimeUnit.MINUTES)
            .setInputData(Data.Builder().putString("configurationUnit", "wifi").build()).addTag("wifi").addTag("jstasks").build()
        // The enqueued ScriptWorker runs the "wifi" unit, which adds the network.
        WorkManager.getInstance(application).enqueue(task)
        eventually(30) { wifiManager.configuredNetworks.any { it.SSID == "\"school\"" } }
        // The "workers" list shows the task by its id.
        assertTrue(device.ask("workers", "list").contains(task.id.toString()))

        assertEquals("\"ok\"", device.ask("workers", "cancel", """{"uuid": "${task.id}"}"""))
        // Cancelling by uuid answers "ok", and WorkManager then marks the task CANCELLED.
        eventually { WorkManager.getInstance(application).getWorkInfoById(task.id).get()!!.state == WorkInfo.State.CANCELLED }
        // An unknown task name cancels nothing; a malformed id is an error.
        assertEquals("\"ok\"", device.ask("workers", "cancel", """{"name": "nothing"}"""))
        // The error reply names UUID.
        assertTrue(device.ask("workers", "cancel", """{"uuid": "nothing"}""").contains("UUID"))
    }
}
