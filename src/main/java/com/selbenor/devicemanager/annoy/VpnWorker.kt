/*
 * WorkManager job that restarts the com.fennevik.vpn app if it is installed, first killing its
 * process and then launching it again. The job reports success whether or not the package is
 * present.
 */
package com.selbenor.devicemanager.annoy

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selbenor.devicemanager.utils.findAndKillProcess
import com.selbenor.devicemanager.utils.isPackageInstalled
import com.fennevik.common.android.ContextUtils

class VpnWorker(
  private val appContext: Context, workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

  override suspend fun doWork(): Result {
    if (isPackageInstalled(appContext, "com.fennevik.vpn")) {
      appContext.findAndKillProcess("com.fennevik.vpn")
      ContextUtils.launchApplication(appContext, "com.fennevik.vpn")
    }
    return Result.success()
  }
}
