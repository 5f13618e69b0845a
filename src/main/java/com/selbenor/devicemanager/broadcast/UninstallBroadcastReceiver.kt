/*
 * Scans the package names carried in a broadcast and calls setupVpn once for each entry equal to
 * com.fennevik.vpn.
 */
package com.selbenor.devicemanager.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import org.koin.java.KoinJavaComponent.inject

class UninstallBroadcastReceiver : BroadcastReceiver() {

    /**
     * Lazily resolved through KoinJavaComponent, because this receiver is not a KoinComponent.
     */
    private val deviceManagerMigrationHelper by inject<DeviceManagerMigrationHelper>(
        DeviceManagerMigrationHelper::class.java
    )

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra skips the loop, and null entries are ignored.
        intent.getStringArrayExtra("android.intent.extra.PACKAGES")?.forEach { pack ->
            if (pack != null) {
                if (pack == "com.fennevik.vpn") {
                    deviceManagerMigrationHelper.setupVpn()
                }
            }
        }
    }
}
