/*
 * Resets preferred applications once a day and keeps the chain alive: each run calls the user
 * manager's reset and then schedules the next one-time request. Scheduling computes the delay to
 * the next 19:00 local time and enqueues under one unique name with REPLACE.
 */
package com.selbenor.devicemanager.annoy

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import org.koin.java.KoinJavaComponent.inject
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * [ResetPreferredApplicationsWorker] resets periodically every day at 7 pm a stored preferred application on android.
 *
 * This worker schedules itself again each time it runs, so the reset runs in a loop.
 */
class ResetPreferredApplicationsWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    private val annoyUserManager: AnnoyUserManager by inject(AnnoyUserManager::class.java)

    override suspend fun doWork(): Result {
        annoyUserManager.resetPreferredApplications()

        // Rescheduling only follows a reset that returns normally, so an exception there ends the
        // chain until launch is called again.
        launchResetPreferredApplicationsWorker(appContext)

        return Result.success()
    }

    companion object {
        private const val TAG = "ResetPreferredApplicationsWorker"

        fun launchResetPreferredApplicationsWorker(context: Context) {
            val currentDate = Calendar.getInstance()
            val dueDate = Calendar.getInstance()

            dueDate[Calendar.HOUR_OF_DAY] = 19
            dueDate[Calendar.MINUTE] = 0
            dueDate[Calendar.SECOND] = 0

            // At 20:30 today's 19:00 has passed, so the due date moves 24 hours on, giving 22.5
            // hours of delay; at 18:00 the delay is one hour.
            if (dueDate.before(currentDate)) {
                dueDate.add(Calendar.HOUR_OF_DAY, 24)
            }

            val timeDiff = dueDate.timeInMillis - currentDate.timeInMillis
            val request = OneTimeWorkRequest.Builder(ResetPreferredApplicationsWorker::class.java)
                .setInitialDelay(timeDiff, TimeUnit.MILLISECONDS)
                .addTag(TAG)
                .build()
            // REPLACE swaps out any earlier request with this name instead of adding a second one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
