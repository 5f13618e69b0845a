/*
 * Starts VPN setup through the migration helper when it receives an intent whose action is
 * SETUP_VPN_VIA_MANAGER. A null intent or any other action is ignored.
 */
package com.selbenor.devicemanager.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import org.koin.java.KoinJavaComponent.inject

class VPNSetupReceiver : BroadcastReceiver() {

    companion object {
        const val SETUP_VPN_VIA_MANAGER = "com.fennevik.vpn.SETUP_VPN_VIA_MANAGER"
    }

    /**
     * Lazily resolved through KoinJavaComponent, so the helper is first looked up when a matching
     * intent arrives.
     */
    private val deviceManagerMigrationHelper: DeviceManagerMigrationHelper by inject(
        DeviceManagerMigrationHelper::class.java
    )

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let { receivedIt ->
            if (receivedIt.action == SETUP_VPN_VIA_MANAGER) {
                deviceManagerMigrationHelper.setupVpn()
                Log.i("VPN", "VPNSetupReceiver call")
            }
        }
    }
}
