/*
 * Implements SupportRepository by returning, unchanged, the string from AnnoyUserManager's
 * uploadDebugLogsCommand call as the device log text.
 */
package com.selbenor.devicemanager.support

import com.selbenor.devicemanager.annoy.AnnoyUserManager

class SupportRepositoryImpl(
    private val annoyUserManager: AnnoyUserManager,
) : SupportRepository {

    override fun getDeviceLogs(): String {
        return annoyUserManager.uploadDebugLogsCommand()
    }
}
