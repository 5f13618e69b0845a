/*
 * Suspends the setup wizard package through the user manager. It does so only when the global
 * provisioned flag and the secure setup-complete flag both read 1, and otherwise does nothing.
 */
package com.selbenor.devicemanager.annoy.domain

import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.fennevik.common.log.Log
import java.util.logging.Level
import java.util.logging.Logger

class HideSetupWizardNotificationUseCase(
    private val annoyUserManager: AnnoyUserManager,
    private val androidSettingsRepository: AndroidSettingsRepository
) {

    // Once the device is provisioned and the user setup is complete, the setup wizard is suspended.
    fun execute() {
        // Both reads go through the repository, so with the settings-backed implementation a
        // missing key throws rather than counting as unset. Any value other than 1, such as 0,
        // skips the suspend.
        if (androidSettingsRepository.getGlobalInt(SETTINGS_KEY_DEVICE_PROVISIONED) == 1 &&
            androidSettingsRepository.getSecureInt(SETTINGS_KEY_USER_SETUP_COMPLETE) == 1
        ) {
            // The check keeps the call-site lookup and the message building off the path when FINE
            // logging is disabled.
            if (log.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                log.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "Deactivate $SETUP_WIZARD_PACKAGE_NAME",
                    null as Throwable?
                )
            }
            annoyUserManager.applicationSuspend(listOf(SETUP_WIZARD_PACKAGE_NAME), "", "")
        }
    }

    companion object {
        private const val SETTINGS_KEY_DEVICE_PROVISIONED = "device_provisioned"
        private const val SETTINGS_KEY_USER_SETUP_COMPLETE = "user_setup_complete"
        private const val SETUP_WIZARD_PACKAGE_NAME = "com.google.android.setupwizard"
        private val log: Logger = Logger.getLogger(HideSetupWizardNotificationUseCase::class.java.name)
    }
}
