/*
 * Drives the app's screens under Robolectric with a paused main looper, each test against its own
 * back end from startedAppBackEnd and with the app's device admin made active and device owner
 * before any screen is built. Tests build activities, press their views and then either idle the
 * main looper or wait with eventually for results that come later. App services are read back from
 * Koin's global context. Shared helpers fill and confirm dialogs, reach the support screen and
 * prepare sign-in, and tearDown closes the back end and stops the started app after each test.
 */
package com.selbenor.devicemanager.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.UserManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.context.ExecutionContext
import com.fennevik.testing.eventually
import com.fennevik.testing.startedAppBackEnd
import com.fennevik.testing.stopStartedApp
import com.google.android.material.textfield.TextInputLayout
import com.selbenor.devicemanager.KEY_LOCK
import com.selbenor.devicemanager.KEY_PACKAGES_LIST
import com.selbenor.devicemanager.KEY_UNLOCK
import com.selbenor.devicemanager.LegacyLockActivity
import com.selbenor.devicemanager.LockActivity
import com.selbenor.devicemanager.MainActivity
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.TransparentActivity
import com.selbenor.devicemanager.annoy.DeviceAdmin
import com.selbenor.devicemanager.application.DeviceManagerApplication
import com.selbenor.devicemanager.authentication.AuthenticationActivity
import com.selbenor.devicemanager.authentication.AuthenticationTokenParser
import com.selbenor.devicemanager.authentication.LogoutActivity
import com.selbenor.devicemanager.authentication.AuthenticationWidget
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.AuthenticationOptions
import com.selbenor.devicemanager.authentication.models.SharedDeviceInfo
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import com.selbenor.devicemanager.configurableparameters.domain.ConfigurableParametersEnum
import com.selbenor.devicemanager.configurableparameters.ui.ConfigurableParametersActivity
import com.selbenor.devicemanager.support.SupportActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import launcher.LauncherFavoritesProvider
import net.openid.appauth.AuthorizationManagementActivity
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
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** The screens of the started app, each doing what its code does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ScreensTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh back end that
     * tearDown closes.
     */
    private val backEnd = startedAppBackEnd(application)
    private val dpm = application.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(application, DeviceAdmin::class.java)

    init {
        // The init block runs after the fields above, so the shadow policy manager already knows
        // the admin before any activity asks it. The lock-task package list checked later is read
        // back through this admin.
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(dpm).setDeviceOwner(admin)
    }

    @After
    fun tearDown() {
        // Both run after every test, so a test never sees the previous test's server or running
        // app.
        backEnd.close()
        stopStartedApp()
    }

    /**
     * Resolves T from the Koin graph that the started application registered, so it finds the same
     * instances the screens use.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /**
     * With the looper paused, work posted to the main thread runs only here. Without it, dialogs,
     * broadcasts and validation results posted by the app would never show.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only platform dialogs come back here. The appcompat disconnect dialog further down is
     * fetched through getLatestDialog instead.
     */
    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Presses the dialog's OK with [text] in its field and gives the error it shows. */
    private fun AlertDialog.ok(field: Int, text: String): CharSequence? {
        // Lets any pending show or layout of the dialog run before its field is filled.
        idle()
        findViewById<EditText>(field)!!.setText(text)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs whatever the click posted, so the error read next is the one set by this press.
        idle()
        // Returns null when the dialog has no such layout, as in the add-environment dialog, or
        // when no error was set.
        return findViewById<TextInputLayout>(R.id.parameters_code_input_layout)?.error
    }

    /** The main screen with the support code dialog open. */
    private fun mainScreenAskingTheSupportCode(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { shadowOf(it).clickMenuItem(R.id.action_support) }

    /**
     * Uses the code that the first test shows being accepted, so callers start with the dialog
     * dismissed and the environment controls shown.
     */
    private fun mainScreenPastTheSupportCode(): MainActivity =
        mainScreenAskingTheSupportCode().also { latestDialog().ok(R.id.parameters_code_input, "060607") }

    @Test
    fun theSupportCodeOpensTheSupportScreenAndTheEnvironmentChoiceAndAWrongOrEmptyCodeSaysSo() {
        val activity = mainScreenAskingTheSupportCode()
        val dialog = latestDialog()
        // A blank code gets enter_valid_code, while a well-formed but wrong one such as 123456
        // gets invalid_code. Neither press dismisses the dialog, so the same dialog is reused for
        // the next press.
        assertEquals(activity.getString(R.string.enter_valid_code), dialog.ok(R.id.parameters_code_input, " "))
        assertEquals(activity.getString(R.string.invalid_code), dialog.ok(R.id.parameters_code_input, "123456"))
        // The environment spinner stays hidden as long as no right code has been given.
        assertEquals(View.GONE, activity.findViewById<Spinner>(R.id.env_spinner)!!.visibility)

        // The right code closes the dialog, starts SupportActivity and shows the spinner, which
        // are checked in that order below.
        dialog.ok(R.id.parameters_code_input, "060607")
        assertFalse(dialog.isShowing)
        assertEquals(SupportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val spinner = activity.findViewById<Spinner>(R.id.env_spinner)!!
        assertEquals(View.VISIBLE, spinner.visibility)
        // The current environment is none of the listed ones: the custom one is chosen, which the
        // validate button sends to the add-environment dialog.
        assertEquals("CUSTOM_CONFIG", spinner.selectedItem.toString())
        // Validating the custom entry only raises a toast pointing to the add-environment dialog.
        activity.findViewById<Button>(R.id.env_validate_button)!!.performClick()
        assertEquals(activity.getString(R.string.add_new_environment_toast_msg), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEnvironmentAddedByNameAndJsonIsCheckedThenTakenWithTheRestartPopUp() {
        val activity = mainScreenPastTheSupportCode()
        activity.findViewById<Button>(R.id.add_env_button)!!.performClick()
        val dialog = latestDialog()
        // The name is typed directly because ok fills only the field it is given, here the
        // configuration text.
        dialog.findViewById<EditText>(R.id.new_env_name)!!.setText("school")
        // Text that is not JSON keeps the dialog open with its error icon shown and raises a
        // toast. ok's returned error is ignored here, since this dialog has no parameters code
        // layout.
        dialog.ok(R.id.new_config_txt, "not json")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.icon_error_content)!!.visibility)
        assertEquals(activity.getString(R.string.add_new_valid_config_toast_msg), ShadowToast.getTextOfLatestToast())

        // A configuration bundled in the app's assets serves as JSON that the dialog accepts.
        val configuration = activity.assets.open("config_selbenor_prod.json").reader().readText()
        dialog.ok(R.id.new_config_txt, configuration)
        // The switch to the new environment is polled for rather than asserted at once.
        eventually { ContextUtils.getCurrentEnvironment(activity) == "school" }
        // The accepted text is stored word for word as config_payload/config_<name>.json under the
        // execution context's files directory.
        assertEquals(configuration, koin<ExecutionContext>().filesDirectory.resolve("config_payload/config_school.json").readText())
        assertEquals(activity.getString(R.string.restart_app_popup_msg), shadowOf(latestDialog()).message)
    }

    @Test
    fun theSupportScreenExtractsTheLogsAndUnblocksTheParameters() {
        // The public Downloads directory is created first, so the extracted log has somewhere to
        // go.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val activity = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.extract_logs)!!.performClick()
        // Passes only once some file ending in .log exists there with at least one byte.
        eventually { downloads.listFiles()!!.any { it.name.endsWith(".log") && it.length() > 0 } }

        val switch = activity.findViewById<SwitchCompat>(R.id.toggle_blocked_parameters_switch)!!
        switch.performClick()
        // Waits until the first value of the support unblock flow reads true after the switch is
        // pressed.
        eventually { runBlocking { koin<BlockedParametersUseCase>().supportUnblockParametersFlow.first() } }
        assertTrue(switch.isChecked)
    }

    @Test
    fun theParametersScreenListsEachRestrictionAndItsSwitchSetsIt() {
        val userManager = application.getSystemService(Context.USER_SERVICE) as UserManager
        val activity = Robolectric.buildActivity(ConfigurableParametersActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.configurable_parameters_recycler)!!
        // One row for each value of ConfigurableParametersEnum.
        assertEquals(ConfigurableParametersEnum.values().size, recycler.adapter!!.itemCount)

        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 10000)
        // Row 0 belongs to the first enum value, so its userManagerReference is the restriction
        // key that row's switch controls.
        val wifi = ConfigurableParametersEnum.values().first().userManagerReference
        val switch = recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<SwitchCompat>(R.id.blocked_parameters_switch)!!
        // The first press sets the restriction and the second clears it, each checked through
        // UserManager right away.
        switch.performClick()
        assertTrue(userManager.hasUserRestriction(wifi))
        switch.performClick()
        assertFalse(userManager.hasUserRestriction(wifi))
    }

    @Test
    fun theLockScreensPinTheAllowedAppsAndLeaveOnTheUnlockBroadcast() {
        // The lock screen is started with KEY_LOCK set and two packages to allow.
        val lock = Robolectric.buildActivity(LockActivity::class.java, Intent(application, LockActivity::class.java)
            .putExtra(KEY_LOCK, true).putExtra(KEY_PACKAGES_LIST, arrayOf("com.example.maths", "com.example.atlas"))).setup().get()
        val message = lock.findViewById<TextView>(R.id.app_message)!!.text
        // For two packages the message is the plural resource's quantity-2 text.
        assertEquals(application.resources.getQuantityText(R.plurals.blocked_on_application_message, 2), message)
        // Worded for its quantity: the text formats no number.
        assertTrue(message != application.resources.getQuantityText(R.plurals.blocked_on_application_message, 1) && '%' !in message)
        // The allowed lock-task packages are the two given, in order, followed by the app's own
        // package, three in all.
        assertEquals(listOf("com.example.maths", "com.example.atlas", application.packageName), dpm.getLockTaskPackages(admin).toList())

        // A row shown again for an app that is not installed keeps nothing of the app shown before.
        val rows = ApplicationsAdapter(lock, arrayOf(application.packageName, "com.example.atlas"))
        // A plain FrameLayout is enough as the parent for creating the row.
        val row = rows.onCreateViewHolder(FrameLayout(lock), 0)
        // Position 0 is the app itself, which is installed. Position 1 is com.example.atlas, which
        // the package manager does not know, so the second bind has to clear the first bind's
        // label down to "".
        rows.onBindViewHolder(row, 0)
        rows.onBindViewHolder(row, 1)
        assertEquals("", row.itemView.findViewById<TextView>(R.id.text)!!.text.toString())

        // Started without extras, the legacy lock screen shows the lock_student text.
        val legacy = Robolectric.buildActivity(LegacyLockActivity::class.java).setup().get()
        assertEquals(application.getString(R.string.lock_student), legacy.applicationMessage.text)
        // This second legacy screen is taken through pause, stop and destroy before the unlock is
        // sent.
        val closed = Robolectric.buildActivity(LegacyLockActivity::class.java).setup().pause().stop().destroy().get()

        // LocalBroadcastManager delivers through the main looper, so nothing reacts until the idle
        // below.
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent(KEY_UNLOCK))
        idle()
        assertTrue(lock.isFinishing)
        // Unlocking finishes the lock screen but leaves the device admin active.
        assertTrue(dpm.isAdminActive(admin))
        assertTrue(legacy.isFinishing)
        // On unlock the legacy screen also starts TransparentActivity.
        assertEquals(TransparentActivity::class.java.name, shadowOf(legacy).nextStartedActivity.component!!.className)
        // A lock screen already closed no longer hears the unlock.
        assertFalse(closed.isFinishing)
    }


    /**
     * Stores authentication options naming school and the device name Lycée. runBlocking makes
     * sure they are saved before the sign-in screen is built.
     */
    private fun configureSignIn() = runBlocking {
        koin<AuthenticationLocalRepository>().saveAuthentSetting(
            AuthenticationOptions("school", SharedDeviceInfo(true, false, false, "Lycée", null), null, null))
    }

    private fun AuthenticationActivity.connect(login: String, password: String) {
        findViewById<EditText>(R.id.editTextLogin)!!.setText(login)
        findViewById<EditText>(R.id.editTextPassword)!!.setText(password)
        // The clock moves 2 seconds before every connect press, and again before the disconnect
        // press, so presses in one test are spaced in time as the app's clock sees them.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        findViewById<Button>(R.id.connectButton)!!.performClick()
    }

    @Test
    fun thePupilSignsInOnTheSignInScreenWhichThenOffersTheDisconnectionAndTheNotificationFollowsWithTheWidgetOnTheLauncher() {
        // Registers the launcher favourites provider under the authority that the favourites query
        // below reads.
        Robolectric.setupContentProvider(LauncherFavoritesProvider::class.java, "com.android.launcher3.settings")
        // Waits until the app has started a service before any sign-in setting is stored.
        eventually(30) { shadowOf(application).peekNextStartedService() != null }
        configureSignIn()
        val notifications = application.getSystemService(NotificationManager::class.java)
        // Gives null when there is no notification or more than one, so the checks below also
        // require a single notification.
        fun notificationTitle() = shadowOf(notifications).allNotifications.singleOrNull()?.extras?.getString("android.title")
        eventually { notificationTitle() == application.getString(R.string.auth_disconnected) }
        val widgetProvider = AuthenticationWidget.authWidgetComponentName.flattenToString()
        // Passes only when the favourites list exactly one widget entry and it is the
        // authentication widget's provider.
        eventually {
            application.contentResolver.query(Uri.parse("content://com.android.launcher3.settings/favorites"), arrayOf("appWidgetProvider"),
                null, null, null)!!.use { generateSequence { it.takeIf { it.moveToNext() }?.getString(0) }.toList() } == listOf(widgetProvider)
        }

        val signIn = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        assertEquals(listOf(application.getString(R.string.login_hint), application.getString(R.string.password_hint)),
            listOf(R.id.editTextLoginInputLayout, R.id.editTextPasswordInputLayout).map { signIn.findViewById<TextInputLayout>(it)!!.hint.toString() })
        // Empty credentials put an error on the login field.
        signIn.connect("", "")
        eventually { signIn.findViewById<TextInputLayout>(R.id.editTextLoginInputLayout)!!.error != null }
        // A wrong password shows the credentials alert instead.
        signIn.connect("lea", "wrong")
        eventually { signIn.findViewById<View>(R.id.loginCredentialsAlert)!!.visibility == View.VISIBLE }
        // Right credentials finish the screen and turn the notification to connected.
        signIn.connect("lea", "secret")
        eventually { signIn.isFinishing }
        eventually { notificationTitle() == application.getString(R.string.auth_connected) }

        // A sign-in screen opened after signing in shows the user name and offers the disconnect
        // button.
        val signedIn = Robolectric.buildActivity(AuthenticationActivity::class.java).setup().get()
        eventually { signedIn.findViewById<TextView>(R.id.username)!!.text == "lea" }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        signedIn.findViewById<Button>(R.id.disconnectButton)!!.performClick()
        idle()
        (ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming brings the login form back and the notification returns to disconnected.
        eventually { signedIn.findViewById<View>(R.id.login_view)!!.visibility == View.VISIBLE }
        eventually { notificationTitle() == application.getString(R.string.auth_disconnected) }
    }

    @Test
    fun anAccountNotYetSetUpSignsInThroughTheBrowserAndSignsOutThroughItsEndSessionPage() {
        val browser = "com.example.browser"
        // A fake browser is installed and set to resolve http and https VIEW intents, so the app
        // has a browser to hand the sign-in page to.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = browser
            versionName = "1"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("00"))
            applicationInfo = ApplicationInfo().apply { packageName = browser }
        })
        shadowOf(application.packageManager).addResolveInfoForIntent(
            Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = browser; name = "$browser.Main" }
                filter = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https") }
            })
        eventually(30) { shadowOf(application).peekNextStartedService() != null }
        // Clears activities started earlier, so the next started activity is the one this sign-in
        // starts.
        shadowOf(application).clearNextStartedActivities()
        configureSignIn()
        val signIn = Robolectric.buildActivity(AuthenticationActivity::class.java).setup()
        signIn.get().connect("tom", "secret")
        eventually { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Accepting this dialog starts the browser sign-in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // AppAuth opens the realm's sign-in page in the browser, where the pupil signs in.
        eventually(30) { shadowOf(application).peekNextStartedActivity() != null }
        // Built from AppAuth's started intent, this activity then starts the browser page checked
        // next.
        val authorization = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, shadowOf(application).nextStartedActivity).setup()
        val page = shadowOf(application).nextStartedActivity
        assertEquals(browser, page.`package`)
        // The test plays the browser. It adds username and password to the page's URL, which the
        // back end's authorize step reads, and takes the redirect Location without following it.
        val redirect = (URL("${page.data}&username=tom&password=secret").openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }.getHeaderField("Location")
        // Pausing, handing over the redirect as a new intent and resuming lets AppAuth handle the
        // reply as if the browser had returned to it.
        authorization.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(application, Uri.parse(redirect))).resume()

        // AppAuth's completion intent is delivered to the waiting sign-in screen.
        signIn.newIntent(shadowOf(application).nextStartedActivity)
        eventually(30) { signIn.get().isFinishing }
        val token = koin<AuthenticationLocalRepository>().token.value!!
        // The id token's preferred_username claim names tom.
        assertEquals("tom", koin<AuthenticationTokenParser>().getDecodedJwtTokenParts(token.idToken).preferredUsername)
        // The back end's tokenLifetime defaults to 300 seconds, so expiresIn has to fall between 1
        // and 300.
        assertTrue(token.expiresIn in 1..300)

        // Signing out ends the session through the realm's end-session page first.
        val logout = Robolectric.buildActivity(LogoutActivity::class.java).setup().get()
        // Signing out starts an activity for a result, and the test answers it with RESULT_OK.
        eventually(30) { shadowOf(logout).peekNextStartedActivityForResult() != null }
        shadowOf(logout).receiveResult(shadowOf(logout).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        eventually { logout.isFinishing }
        // Once signed out, the stored token is null.
        assertEquals(null, koin<AuthenticationLocalRepository>().token.value)
    }
}
