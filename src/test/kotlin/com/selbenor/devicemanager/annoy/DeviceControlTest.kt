package com.selbenor.devicemanager.annoy

import android.accounts.Account
import android.accounts.AccountManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.os.UserManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkManager
import android.provider.Settings
import com.fennevik.testing.BrokerDevice
import com.fennevik.testing.LocalConnectivityCheck
import com.fennevik.testing.eventually
import com.fennevik.testing.startRequestedService
import com.fennevik.testing.startedAppBackEnd
import com.fennevik.testing.stopStartedApp
import com.selbenor.devicemanager.annoy.domain.AndroidSettingsRepository
import com.selbenor.devicemanager.application.DeviceManagerApplication
import com.selbenor.devicemanager.injection.AnnoyUserManagerDefinition
import com.selbenor.devicemanager.injection.PLATFORM_EVENT_SUBJECT
import com.selbenor.devicemanager.injection.STATUS_EVENT_SUBJECT
import io.reactivex.subjects.Subject
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.annotation.Config
import com.selbenor.devicemanager.annoy.domain.HideSetupWizardNotificationUseCase
import com.selbenor.devicemanager.facts.DeviceFacts
import com.selbenor.devicemanager.utils.DiskSpaceInfoManagerLauncher
import com.selbenor.devicemanager.utils.OnBoardingLauncher
import org.robolectric.shadows.ShadowStatFs
import com.selbenor.devicemanager.KEY_LOCK
import com.selbenor.devicemanager.KEY_PACKAGES_LIST
import com.selbenor.devicemanager.KEY_UNLOCK
import com.selbenor.devicemanager.LockActivity
import com.selbenor.devicemanager.broadcast.ShutdownAlarmReceiver
import com.selbenor.devicemanager.broadcast.ShutdownParams
import com.selbenor.devicemanager.broadcast.VPNSetupReceiver
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParameters
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import com.selbenor.devicemanager.data.ConfigurationContentProvider
import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.status.LockDeviceEvent
import com.selbenor.devicemanager.status.StatusEvent
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.threeten.bp.Instant
import java.util.Calendar

/**
 * The device-owner side of the started app on Robolectric's device policy, user and package
 * managers, as its Koin graph joins it; the commands come through the broker.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DeviceControlTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * Binds port 8099 over localTls; it is closed in tearDown so that the next test can bind the
     * port again.
     */
    private val backEnd = startedAppBackEnd(application)
    /**
     * Only the server half of BrokerDevice is used here: start() is never called, so every reply
     * to ask comes from the started app listening under the same prefix.
     */
    private val server = BrokerDevice(application, prefix = "/selbenor/")
    private val koin = GlobalContext.get()
    private val dpm = application.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val userManager = application.getSystemService(Context.USER_SERVICE) as UserManager
    private val admin = ComponentName(application, DeviceAdmin::class.java)
    /**
     * test() subscribes a TestObserver at once, so every status event from here on is recorded for
     * the lock assertions.
     */
    private val statusEvents = koin.get<Subject<StatusEvent<*>>>(STATUS_EVENT_SUBJECT).test()
    /**
     * Used to push platform events such as SCREEN_ON into the app.
     */
    private val platformEvents = koin.get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT)
    private val preferences = koin.get<PreferencesRepository>()
    private val blockedParameters = koin.get<BlockedParametersUseCase>()
    private val manager = koin.get<AnnoyUserManager>()

    init {
        // Both marks together put the app in the device-owner state the features under test run
        // in.
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(dpm).setDeviceOwner(admin)
        // Drains the activities the app started while starting up, so later reads of
        // nextStartedActivity see only what a test triggers.
        while (shadowOf(application).nextStartedActivity != null) Unit
    }

    /** The manager as the app builds it when it starts again. */
    @OptIn(KoinInternalApi::class)
    private fun annoyUserManager() = AnnoyUserManagerDefinition(koin.scopeRegistry.rootScope, parametersOf())

    @After
    fun tearDown() {
        // The broker client goes first, then the back end, then the app's WorkManager, MQTT client
        // and Koin.
        server.close()
        backEnd.close()
        stopStartedApp()
    }

    /**
     * Registers a package with the shadow package manager; system sets FLAG_SYSTEM, otherwise the
     * flags are 0.
     */
    private fun install(packageName: String, system: Boolean = false) = shadowOf(application.packageManager).installPackage(
        PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })

    @Test
    fun aLockByCommandPinsTheAllowedAppsAndTheUnlockOpensTheUrlOrderedMeanwhile() {
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = CHROME_PACKAGE_NAME; name = "Main" } }
        // Resolves the VIEW intent for the ordered URL to a browser activity, so the stored open
        // order has an activity to start on unlock.
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://school.example/maths")), browser)
        val unlocks = mutableListOf<Intent>()
        // Collects the KEY_UNLOCK local broadcasts; the unlock is awaited on them before its
        // effects are checked.
        LocalBroadcastManager.getInstance(application).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                unlocks += intent
            }
        }, IntentFilter(KEY_UNLOCK))
        // Locks for 30 minutes with one allowed package; the reply is a JSON string.
        assertEquals("\"Locked\"", server.ask("annoy", "lock", """{"packages": ["com.example.maths"], "minutes": 30}"""))
        val lockScreen = shadowOf(application).nextStartedActivity
        assertEquals(LockActivity::class.java.name, lockScreen.component!!.className)
        assertTrue(lockScreen.getBooleanExtra(KEY_LOCK, false))
        assertEquals(listOf("com.example.maths"), lockScreen.getStringArrayExtra(KEY_PACKAGES_LIST)!!.toList())
        assertTrue(manager.isLocked())
        // With 30 minutes ahead, the stored expiry must lie after now.
        assertTrue(runBlocking { preferences.getLockExpiry() }!!.isAfter(Instant.now()))

        // While locked, the open order is saved instead of run, and eventually waits until it is
        // persisted.
        assertEquals("\"Device is locked, command saved and will be executed on the unlock.\"",
            server.ask("order", "open", """{"url": "https://school.example/maths"}"""))
        eventually { runBlocking { preferences.getOpenUrlCommand() } != null }
        assertEquals("\"Unlocked\"", server.ask("annoy", "unlock"))
        eventually { unlocks.isNotEmpty() }
        assertFalse(manager.isLocked())
        // On unlock, the saved order runs: the next started activity carries the ordered URI.
        assertEquals(Uri.parse("https://school.example/maths"), shadowOf(application).nextStartedActivity.data)
        // Exactly one lock event (true) followed by one unlock event (false).
        assertEquals(listOf(true, false), statusEvents.values().filterIsInstance<LockDeviceEvent>().map { it.value })
    }

    @Test
    fun appsRestrictionsShutdownRebootAndStorageFollowTheCommands() {
        install("com.example.game")
        // This account must be gone after clear_storage.
        AccountManager.get(application).let { shadowOf(it).addAccount(Account("pupil", "com.example")) }
        server.ask("annoy", "suspend", """{"packages": ["com.example.game"], "title": "Later", "message": "After class"}""")
        assertTrue(application.packageManager.isPackageSuspended("com.example.game"))
        server.ask("annoy", "unsuspend", """{"packages": ["com.example.game"]}""")
        assertFalse(application.packageManager.isPackageSuspended("com.example.game"))

        // "WIFI, UNKNOWN": the reply lists only the restriction it set, keyed by its
        // user-restriction name, so UNKNOWN adds nothing and restrictions reports WIFI alone.
        assertEquals("""{"no_config_wifi":true}""", server.ask("annoy", "block", """{"parameters": "WIFI, UNKNOWN"}"""))
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))
        assertEquals("""["WIFI"]""", server.ask("annoy", "restrictions"))
        server.ask("annoy", "unblock", """{"parameters": "WIFI"}""")
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))

        // Shutdown goes through an ACTION_REQUEST_SHUTDOWN activity, while reboot goes through
        // PowerManager, whose shadow counts the reboots.
        server.ask("annoy", "shutdown")
        assertEquals(Intent.ACTION_REQUEST_SHUTDOWN, shadowOf(application).nextStartedActivity.action)
        server.ask("annoy", "reboot")
        assertEquals(1, shadowOf(application.getSystemService(PowerManager::class.java)).timesRebooted)

        assertEquals("true", server.ask("annoy", "clear_storage"))
        assertEquals(0, AccountManager.get(application).accounts.size)
        // An unknown command still gets a reply naming it; without any reply, ask would fail after
        // its 20 sends.
        assertEquals("\"Unknown command nothing!\"", server.ask("annoy", "nothing"))
    }

    @Test
    fun aLockWhoseDeadlinePassedEndsAndOneStillRunningComesBackAfterARestart() {
        // An expiry one minute in the past, seen by a manager built afresh as on a restart.
        runBlocking { preferences.setLockExpiry(Instant.now().minusSeconds(60)) }
        val restarted = annoyUserManager()
        // The expired lock is cleared to null, the new manager is unlocked and the last lock event
        // is false.
        eventually { runBlocking { preferences.getLockExpiry() } == null }
        assertFalse(restarted.isLocked())
        eventually { statusEvents.values().filterIsInstance<LockDeviceEvent>().lastOrNull()?.value == false }

        runBlocking { preferences.setLockExpiry(Instant.now().plusSeconds(600)) }
        // With a 10-minute expiry stored, SCREEN_ON is what makes the restarted manager lock again
        // and show LockActivity.
        platformEvents.onNext(PlatformEvent(PlatformEvent.Type.SCREEN_ON))
        eventually { restarted.isLocked() }
        assertEquals(LockActivity::class.java.name, shadowOf(application).nextStartedActivity.component!!.className)
    }

    @Test
    fun blockedParametersHoldTheirRestrictionsUntilSupportUnblocksThem() {
        // CAMERA shows as the no_camera user restriction, and ADD_LOCK_SCREEN through
        // isAddLockScreenParameterBlocked.
        runBlocking { preferences.setBlockedParameters(BlockedParameters(true, listOf("CAMERA", "ADD_LOCK_SCREEN"), null)) }
        eventually { userManager.hasUserRestriction("no_camera") && blockedParameters.isAddLockScreenParameterBlocked() }
        // switchParameter returns false for a blocked restriction and for an empty name, leaving
        // no_camera set; an unblocked one such as DISALLOW_SMS is applied and returns true.
        assertFalse(manager.switchParameter("no_camera", false))
        assertFalse(manager.switchParameter("", true))
        assertTrue(userManager.hasUserRestriction("no_camera"))
        assertTrue(manager.switchParameter(UserManager.DISALLOW_SMS, true))
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_SMS))


        // Support's override lifts the blocked restrictions and queues one unique
        // BLOCKED_PARAMETERS_WORKER; cancelling the override restores no_camera.
        runBlocking { blockedParameters.toggleSupportUnblockParameters(true) }
        eventually { !userManager.hasUserRestriction("no_camera") }
        // The checks that the app makes itself follow support's override too.
        eventually { !blockedParameters.isAddLockScreenParameterBlocked() }
        val worker = WorkManager.getInstance(application).getWorkInfosForUniqueWork("BLOCKED_PARAMETERS_WORKER").get()
        assertEquals(1, worker.size)
        runBlocking { blockedParameters.cancelSupportUnblockParameters() }
        eventually { userManager.hasUserRestriction("no_camera") }
    }

    @Test
    fun theShutdownAlarmShutsDownAtItsMinuteOnly() {
        // The alarm uses the current hour. The following minute, modulo 60, must not shut down: at
        // 14:59 it becomes 14:00, still not the current minute.
        val now = Calendar.getInstance()
        fun alarmAt(minute: Int) {
            runBlocking { preferences.setShutdownParams(ShutdownParams(true, now[Calendar.HOUR_OF_DAY], minute)) }
            ShutdownAlarmReceiver().onReceive(application, Intent())
            // Leaves 500 ms for the receiver's work, since no looper is idled here.
            Thread.sleep(500)
        }
        alarmAt((now[Calendar.MINUTE] + 1) % 60)
        assertEquals(null, shadowOf(application).nextStartedActivity)
        alarmAt(now[Calendar.MINUTE])
        // If the clock moved to the next minute in the meantime, the alarm minute has passed and
        // the shutdown is not asserted.
        if (Calendar.getInstance()[Calendar.MINUTE] == now[Calendar.MINUTE]) {
            eventually { shadowOf(application).peekNextStartedActivity()?.action == Intent.ACTION_REQUEST_SHUTDOWN }
        }
    }

    @Test
    fun theAdminReceiverGrantsPermissionsAndTheVpnSetupStartsTheVpnWorker() {
        install("com.fennevik.vpn")
        manager.setShouldDisableAdmin(false)
        // onEnabled grants INTERNET to the app's own package through the device policy manager.
        DeviceAdmin().onEnabled(application, Intent())
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, application.packageName, android.Manifest.permission.INTERNET))

        // The setup broadcast enqueues exactly one work item tagged with VpnWorker's class name.
        VPNSetupReceiver().onReceive(application, Intent(VPNSetupReceiver.SETUP_VPN_VIA_MANAGER))
        val vpn = WorkManager.getInstance(application).getWorkInfosByTag(VpnWorker::class.java.name).get()
        assertEquals(1, vpn.size)
    }

    @Test
    fun theConfigurationProviderGivesNothingToACallerItCannotCheck() {
        val provider = Robolectric.setupContentProvider(ConfigurationContentProvider::class.java, "com.selbenor.devicemanager.configuration")
        shadowOf(provider).setCallingPackage("com.example.reader")
        // The caller's package is set to one the provider cannot check, and the query still
        // returns the key and value columns, but with no rows.
        val cursor = provider.query(Uri.parse("content://com.selbenor.devicemanager.configuration/graphql"), null, null, null, null)!!
        assertEquals(listOf("key", "value"), cursor.columnNames.toList())
        assertEquals(0, cursor.count)
    }

    @Test
    fun theMigrationTakesOverFromTheLegacyManagerAndUninstallsIt() {
        install(DeviceManagerMigrationHelper.SQOOL_MANAGER_PACKAGE)
        // With the legacy manager installed, the migration requests its uninstall, which the
        // package installer shadow records with a status receiver.
        koin.get<DeviceManagerMigrationHelper>().checkMigrateIfNeed()
        val installer = shadowOf(application.packageManager.packageInstaller)
        assertTrue(installer.getLastUninstalledStatusReceiver(DeviceManagerMigrationHelper.SQOOL_MANAGER_PACKAGE) != null)
    }

    @Test
    @Config(shadows = [LocalConnectivityCheck::class])
    fun aDeviceTheBackEndHasNotEnrolledSuspendsItsApps() {
        install("com.example.game")
        install(OnBoardingLauncher.SELBENOR_PACKAGE_NAME)
        // Creates the file named by LOCK_APPS_NON_ONBOARDED_FILE before the service starts.
        application.filesDir.resolve(OnBoardingLauncher.LOCK_APPS_NON_ONBOARDED_FILE).createNewFile()
        // The app's launcher, started with the app, learns of the school app from its broadcast.
        startRequestedService(application)
        // Sent by hand once the service has registered its receivers; afterwards, within 30
        // seconds, the game is suspended and the school app is not.
        application.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:${OnBoardingLauncher.SELBENOR_PACKAGE_NAME}")))
        eventually(30) { application.packageManager.isPackageSuspended("com.example.game") }
        assertFalse(application.packageManager.isPackageSuspended(OnBoardingLauncher.SELBENOR_PACKAGE_NAME))
    }

    @Test
    fun theDiskUsageWorkerKeepsTheDiskAsAFact() {
        val facts = koin.get<DeviceFacts>()
        // 250,000 of 1,000,000 blocks are available, so 75% is used, which is the usage the fact
        // must report.
        ShadowStatFs.registerStats("/storage/emulated", 1_000_000, 250_000, 250_000)
        // The app's WorkManager, made to run its work, runs the disk-usage worker again.
        startRequestedService(application)
        // Launches the disk-usage work, which records the disk_usage fact.
        DiskSpaceInfoManagerLauncher(application).start()
        eventually { facts.getJson("disk_usage") != null }
        assertEquals("75%", facts.getJson("disk_usage")!!.asJsonArray[0].asJsonObject["usage"].asString)
    }

    @Test
    fun theSetupWizardIsSuspendedOnceTheDeviceIsSetUp() {
        install(SETUP_WIZARD)
        val settings = koin.get<AndroidSettingsRepository>()
        Settings.Global.putInt(application.contentResolver, "device_provisioned", 1)
        // With device_provisioned at 1, a user_setup_complete of 0 leaves the wizard unsuspended,
        // and 1 suspends it.
        Settings.Secure.putInt(application.contentResolver, "user_setup_complete", 0)
        HideSetupWizardNotificationUseCase(manager, settings).execute()
        assertFalse(application.packageManager.isPackageSuspended(SETUP_WIZARD))
        Settings.Secure.putInt(application.contentResolver, "user_setup_complete", 1)
        HideSetupWizardNotificationUseCase(manager, settings).execute()
        assertTrue(application.packageManager.isPackageSuspended(SETUP_WIZARD))
    }

    private companion object {
        const val SETUP_WIZARD = "com.google.android.setupwizard"
    }
}
