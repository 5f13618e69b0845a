package com.selbenor.devicemanager.utils

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import com.fennevik.common.utils.tryOrNull

fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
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
    if (activityManager.runningAppProcesses.orEmpty().any { packageName in it.pkgList.orEmpty() || it.processName == packageName }) {
        activityManager.killBackgroundProcesses(packageName)
    }
}

fun Context.setApplicationEnable(packageName: String, enable: Boolean) = packageManager.setApplicationEnabledSetting(
    packageName,
    if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
    0
)

fun Context.setComponentEnabled(component: ComponentName, enable: Boolean) = enableAndDisplayComponent(component, enable)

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
    val events = usageStats.queryEvents(now - 60_000, now)
    val event = UsageEvents.Event()
    var packageName: String? = null
    while (events.hasNextEvent()) {
        events.getNextEvent(event)
        if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) packageName = event.packageName
    }
    return packageName?.let { tryOrNull { packageManager.getPackageInfo(it, 0).applicationInformation(this) } }
}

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
