/*
 * Helpers that inspect and control apps through the package, activity, usage stats, power and
 * account managers. applicationInformation turns a PackageInfo into ApplicationInformation for the
 * current-app and installed-app queries. installPackage copies an APK into a package installer
 * session and commits it with a sender from installerStatusSender, whose one-shot receiver
 * completes or fails the returned Completable.
 */
package com.selbenor.devicemanager.utils

import android.accounts.Account
import android.accounts.AccountManager
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.PowerManager
import com.fennevik.common.utils.tryOrNull
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import io.reactivex.Completable
import java.io.File

fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
    // getPackageInfo throws NameNotFoundException for a package that isn't installed or isn't
    // visible to this app, and that becomes false.
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

fun getInstalledPackages(context: Context): List<PackageInfo> = context.packageManager.getInstalledPackages(0)

fun isExistedPackage(packages: List<PackageInfo>, packageName: String) = packages.any { it.packageName == packageName }

/** Ends the running processes of [packageName]. */
fun Context.findAndKillProcess(packageName: String) {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // runningAppProcesses and pkgList may be null, so both default to empty; a process counts when
    // it lists the package or is named after it.
    if (activityManager.runningAppProcesses.orEmpty().any { packageName in it.pkgList.orEmpty() || it.processName == packageName }) {
        activityManager.killBackgroundProcesses(packageName)
    }
}

/**
 * Flags 0 leaves out DONT_KILL_APP, so the platform may stop the app when its enabled state
 * changes.
 */
fun Context.setApplicationEnable(packageName: String, enable: Boolean) = packageManager.setApplicationEnabledSetting(
    packageName,
    if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
    0
)

fun Context.setComponentEnabled(component: ComponentName, enable: Boolean) = enableAndDisplayComponent(component, enable)

/**
 * DONT_KILL_APP by default keeps the owning app running while a component is toggled.
 */
fun Context.enableAndDisplayComponent(component: ComponentName, enabled: Boolean, flags: Int = PackageManager.DONT_KILL_APP) =
    packageManager.setComponentEnabledSetting(
        component,
        if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        flags
    )

fun isScreenOn(context: Context) = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

/** The application in the foreground: the last one resumed in the past minute, if any. */
fun Context.getCurrentApplication(): ApplicationInformation? {
    val usageStats = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val now = System.currentTimeMillis()
    // Only the last 60 000 ms of usage events are read; with no resume in that window the result
    // is null.
    val events = usageStats.queryEvents(now - 60_000, now)
    val event = UsageEvents.Event()
    var packageName: String? = null
    while (events.hasNextEvent()) {
        events.getNextEvent(event)
        // Each ACTIVITY_RESUMED overwrites the name, so the last one read wins: with A and then B
        // resumed in the window, B is reported.
        if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) packageName = event.packageName
    }
    // The package may be gone by now, so its lookup runs inside tryOrNull.
    return packageName?.let { tryOrNull { packageManager.getPackageInfo(it, 0).applicationInformation(this) } }
}

/**
 * Missing values fall back: the label to the package name, versionName to an empty string and
 * category to CATEGORY_UNDEFINED, while the installer lookup, which can throw for an unknown
 * package, goes through tryOrNull.
 */
fun PackageInfo.applicationInformation(context: Context) = ApplicationInformation(
    name = applicationInfo?.loadLabel(context.packageManager)?.toString() ?: packageName,
    applicationId = packageName,
    versionName = versionName ?: "",
    versionCode = longVersionCode,
    installerPackageName = tryOrNull { context.packageManager.getInstallSourceInfo(packageName).installingPackageName },
    category = applicationInfo?.category ?: ApplicationInfo.CATEGORY_UNDEFINED,
    firstInstallTime = firstInstallTime,
    lastUpdateTime = lastUpdateTime,
)

fun Context.getInstalledApplications(): List<ApplicationInformation>? =
    packageManager.getInstalledPackages(0).map { it.applicationInformation(this) }

fun Context.getConfiguredAccounts(): List<Account?> = AccountManager.get(this).accounts.toList()

/**
 * A sender for the package installer's answer, broadcast as [action] to this app alone; [onStatus]
 * gets that answer once.
 */
fun Context.installerStatusSender(action: String, requestCode: Int, onStatus: (Intent) -> Unit): IntentSender {
    // The receiver is registered before the sender is handed out, so the installer's answer cannot
    // arrive unheard.
    registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // Unregistering first lets this receiver answer only once.
            unregisterReceiver(this)
            onStatus(intent)
        }
    }, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
    // setPackage makes the broadcast explicit to this app, as the not-exported receiver needs;
    // FLAG_MUTABLE lets the installer add its status extras.
    return PendingIntent.getBroadcast(this, requestCode, Intent(action).setPackage(packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender
}

/**
 * Installs the APK at [path] through a package installer session and completes when the installer
 * reports success (then grants the app's permissions, and launches it when [launch]); any other
 * status is an error.
 */
fun installPackage(context: Context, path: String, packageName: String, launch: Boolean, annoyUserManager: AnnoyUserManager): Completable =
    Completable.create { emitter ->
        val installer = context.packageManager.packageInstaller
        // The action names the target package, so installs of different packages get separate
        // senders and receivers.
        val sender = context.installerStatusSender("${context.packageName}.INSTALLED.$packageName", packageName.hashCode()) { intent ->
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS) {
                annoyUserManager.grantPermissionsToApps()
                // A package without a launcher activity gets no intent and is not started;
                // NEW_TASK is needed to start an activity from a non-activity context.
                if (launch) context.packageManager.getLaunchIntentForPackage(packageName)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                emitter.onComplete()
            } else {
                // A missing status extra counts as STATUS_FAILURE; tryOnError drops the error if
                // the subscriber has already gone.
                emitter.tryOnError(IllegalStateException("Installation of $packageName failed: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}"))
            }
        }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(packageName) }
        // openWrite gets offset 0 and length -1, meaning unknown; its stream is closed by use
        // before commit, as a session needs.
        installer.openSession(installer.createSession(params)).use { session ->
            session.openWrite(packageName, 0, -1).use { output -> File(path).inputStream().use { it.copyTo(output) } }
            session.commit(sender)
        }
    }

/** The installed apps a user opens from the launcher, this app aside. */
fun getFilteredInstalledApplications(context: Context): List<ApplicationInformation> =
    context.packageManager.getInstalledPackages(0)
        .filter { it.packageName != context.packageName && context.packageManager.getLaunchIntentForPackage(it.packageName) != null }
        .map { it.applicationInformation(context) }

/** The tasks of this app, most recent first. */
fun getRecentTasks(context: Context): List<ActivityManager.RecentTaskInfo> =
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks.map { it.taskInfo }
