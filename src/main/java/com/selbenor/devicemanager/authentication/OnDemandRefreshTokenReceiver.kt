package com.selbenor.devicemanager.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.selbenor.devicemanager.authentication.utils.CheckTokenWorker

/**
 * Answers the on-demand refresh broadcast: the token check runs now, refreshing the token and
 * broadcasting the new one, in place of the one scheduled.
 */
class OnDemandRefreshTokenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            CheckTokenWorker.CHECK_TOKEN_WORKER_TAG,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(CheckTokenWorker::class.java).addTag(CheckTokenWorker.CHECK_TOKEN_WORKER_TAG).build()
        )
    }
}
