package com.selbenor.devicemanager.migration

import android.content.ComponentName
import android.content.Context
import android.os.Build
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.utils.clearProxyConfig
import com.selbenor.devicemanager.utils.enableAndDisplayComponent
import com.selbenor.devicemanager.utils.getInstalledPackages
import com.selbenor.devicemanager.utils.isExistedPackage
import com.selbenor.devicemanager.utils.setApplicationEnable
import com.selbenor.devicemanager.utils.setComponentEnabled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class DeviceManagerMigrationHelper(
        val context: Context,
        val annoyUserManager: AnnoyUserManager
) {
    /**
     * Cancelled in cleanUp; nothing can be launched on it afterwards.
     */
    val scope = CoroutineScope(Job() + Dispatchers.IO)

    companion object {
        const val SQOOL_LAUNCHER_PACKAGE = "com.fennevik.sqool"
        const val SELBENOR_PACKAGE = "com.fennevik.sqool.selbenor"
        const val VPN_PACKAGE_NAME = "com.fennevik.vpn"
        const val OTA_PACKAGE = "com.fennevik.sqoolota"
        const val SQOOL_MANAGER_PACKAGE = "com.fennevik.sqoolmanager"

        // Each access builds a new list.
        val sqoolApplicationList: List<String>
            get() = listOf(
                "com.fennevik.suggestion",
                "com.fennevik.sqoolmarkers",
                "com.fennevik.sqoolproduction",
                "com.fennevik.manager.sqoolclass",
                "com.fennevik.sqoolproxy",
                "com.fennevik.sqoollesson",
                "com.fennevik.sqool.session",
                "com.fennevik.sqoolsupport",
                SQOOL_LAUNCHER_PACKAGE,
                SQOOL_MANAGER_PACKAGE,
                OTA_PACKAGE
            )

        val blockListComponent: List<ComponentName>
            get() = listOf(
                ComponentName(
                    "com.fennevik.sqoolota",
                    "com.fennevik.sqoolota.mdm.OtaDeviceAdmin"
                ),
                ComponentName(
                    "com.fennevik.sqoolmanager",
                    "com.fennevik.sqoolmanager.comlocalapp.MgrDeviceAdmin"
                ),
                ComponentName(
                    "com.fennevik.sqool",
                    "com.fennevik.sqool.receiver.LauncherDeviceAdmin"
                )
            )

    }

    /**
     * Order matters: admin rights are taken and the old admin components cleared before claiming
     * profile owner, and the old apps are removed only after their device admins are disabled,
     * since Android blocks uninstalling an active admin.
     */
    private fun migrateDeviceManager() {
        annoyUserManager.setAdmin(true)
        disableSqoolComponent()
        annoyUserManager.setProfileOwner()
        annoyUserManager.launchPeriodicCheckForDeviceManagerPrivileges()
        removeSqoolApps()
        // Clears the proxy configuration tied to the loopback host.
        context.clearProxyConfig("127.0.0.1")
        enableDeviceAdminSettings()
        // Re-enables the stock launcher after the old launcher package is removed.
        context.setApplicationEnable("com.android.launcher3", true)
    }

    private fun removeSqoolApps() {
        val packages = getInstalledPackages(context)

        sqoolApplicationList.forEach {
            if (isExistedPackage(packages, it))
                uninstallPackage(it)
        }
    }

    private fun uninstallPackage(packageName: String) {
        // Only the OTA package is uninstalled with the extra flag.
        val isExtraPackage = packageName == OTA_PACKAGE

        // Reboots once the manager package is gone; on Android Q and later it also reboots after
        // the OTA package, unless the status is -1, hiding its component first.
        annoyUserManager.uninstallPackage(packageName, isExtraPackage) { uninstallPackageName, status ->
            if (uninstallPackageName == SQOOL_MANAGER_PACKAGE ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uninstallPackageName == OTA_PACKAGE && status != -1)
            ) {
                if (uninstallPackageName == OTA_PACKAGE)
                    annoyUserManager.hiddenComponent(uninstallPackageName)

                annoyUserManager.reboot()
            }
        }
    }

    private fun enableDeviceAdminSettings(enable: Boolean = true) {
        // Each entry is appended to "com.android.settings"; the escaped dollar sign gives the
        // literal inner-class separator.
        val deviceAdminComponents = listOf(
            ".Settings",
            ".Settings${'$'}ManageApplicationsActivity",
            ".Settings${'$'}SecuritySettingsActivity",
            ".DevelopmentSettings",
            ".homepage.SettingsHomepageActivity"
        )

        deviceAdminComponents.forEach {
            context.setComponentEnabled(
                ComponentName(
                    "com.android.settings",
                    "com.android.settings$it"
                ), enable
            )
        }
    }

    private fun disableSqoolComponent() {

        blockListComponent.forEach {
            annoyUserManager.clearCurrentProfileOwner(it, true)

            // The OTA admin gets an explicit third argument of 0; the others use the default.
            if (it.packageName == OTA_PACKAGE)
                context.enableAndDisplayComponent(it, false, 0)
            else
                context.enableAndDisplayComponent(
                    it,
                    enabled = false
                )
        }
    }

    /**
     * True while any legacy launcher, manager or OTA package remains, or while this app is not
     * admin, so migration reruns until both are settled.
     */
    private fun needToBeMigrated(): Boolean {
        val packages = getInstalledPackages(context)

        val checkIsExistPackages = packages.any {
            it.packageName == SQOOL_LAUNCHER_PACKAGE || it.packageName == SQOOL_MANAGER_PACKAGE || it.packageName == OTA_PACKAGE
        }

        return checkIsExistPackages || !annoyUserManager.isAdmin()
    }

    fun checkMigrateIfNeed() {
        if (needToBeMigrated())
            migrateDeviceManager()
    }

    fun setupVpn() {
        annoyUserManager.startVpnWorker()
        annoyUserManager.startVpn(null)
    }

    fun cleanUp() {
        scope.cancel()
    }

}
