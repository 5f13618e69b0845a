/*
 * Device admin receiver that applies policy read from injected dependencies. On a password change
 * from Android Q up, it removes a newly set lock screen password whenever adding a lock screen is
 * blocked. On enable, it first applies any pending request to give up admin status, then grants
 * permissions to apps, while disable only logs.
 */
package com.selbenor.devicemanager.annoy

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.UserHandle
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import com.fennevik.common.log.Log
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.logging.Level

class DeviceAdmin : DeviceAdminReceiver(), KoinComponent {

    private val annoyUserManager: AnnoyUserManager by inject()
    private val blockedParametersUseCase: BlockedParametersUseCase by inject()

    override fun onPasswordChanged(context: Context, intent: Intent, user: UserHandle) {
        super.onPasswordChanged(context, intent, user)

        // When adding a lock screen is blocked, clear any newly set password.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && blockedParametersUseCase.isAddLockScreenParameterBlocked()
        ) {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE)
                    as DevicePolicyManager
            // Complexity NONE means there is no password to remove, so the reset is skipped.
            if (dpm.passwordComplexity == DevicePolicyManager.PASSWORD_COMPLEXITY_NONE) {
                return
            }
            // A null password with flags 0 clears the credential, authorized by
            // RESET_PASSWORD_TOKEN; the boolean result is ignored.
            dpm.resetPasswordWithToken(
                ComponentName(context, DeviceAdmin::class.java),
                null, RESET_PASSWORD_TOKEN, 0
            )
        }
    }

    override fun onEnabled(context: Context, intent: Intent) {
        // The caller data is only gathered when FINE logging is enabled.
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Enabled as admin", null as Throwable?)
        }

        // a pending admin disable is applied once admin is enabled
        if (annoyUserManager.getShouldDisableAdmin()) {
            // The flag is cleared after setAdmin(false), so the pending request is consumed once
            // and not repeated on the next enable.
            annoyUserManager.setAdmin(false)
            annoyUserManager.setShouldDisableAdmin(false)
        }

        // Runs on every enable, including right after a pending disable was applied.
        annoyUserManager.grantPermissionsToApps()
    }

    override fun onDisabled(context: Context, intent: Intent) {
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Disabled as admin", null as Throwable?)
        }
    }
}
