/*
 * Schedules DiskSpaceInfoManager as unique periodic work every 30 minutes. The KEEP policy means a
 * later start() leaves already-enqueued work with this name in place.
 */
package com.selbenor.devicemanager.utils

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.Duration

/**
 * Used as both the unique work name and the request tag.
 */
const val UPLOAD_WORKER_TAG = "DiskSpaceInfoManager"

class DiskSpaceInfoManagerLauncher(private val context: Context) {
    fun start() {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UPLOAD_WORKER_TAG,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(DiskSpaceInfoManager::class.java,Duration.ofMinutes(30))
                .addTag(UPLOAD_WORKER_TAG).build()
        )
    }

}
