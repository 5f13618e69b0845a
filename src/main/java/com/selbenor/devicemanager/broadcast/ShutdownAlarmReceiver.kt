/*
 * On each alarm broadcast, reads the stored shutdown parameters and, if they are active and their
 * hour and minute match the current local time, asks the annoy manager to shut down. The check
 * runs in a coroutine on Dispatchers.Default while goAsync keeps the broadcast open. The pending
 * result is finished when that coroutine completes, whether or not a shutdown happened.
 */
package com.selbenor.devicemanager.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.data.PreferencesRepository
import java.util.Calendar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShutdownAlarmReceiver : BroadcastReceiver(), KoinComponent {

    private val coroutineContext: CoroutineDispatcher = Dispatchers.Default
    private val job = Job()
    val gson: Gson by inject()
    val preferencesRepository: PreferencesRepository by inject()
    val annoyUserManager: AnnoyUserManager by inject()


    override fun onReceive(context: Context, intent: Intent) {
        // Work runs on Dispatchers.Default so onReceive returns at once; goAsync keeps the process
        // alive until it ends. Every launch shares the one job field.
        val pendingResult: PendingResult? = goAsync()
        CoroutineScope(coroutineContext + job).launch {
            // With no stored parameters the block is skipped and the coroutine simply completes.
            preferencesRepository.getShutdownParams()?.let { shutdownParams ->
                if (shutdownParams.isActive) {
                    val calendar = Calendar.getInstance()
                    val currentMinute = calendar.get(Calendar.MINUTE)
                    // A null minute or hour never equals the Int from Calendar, so it blocks
                    // shutdown. For example, parameters of 22:30 fire only if the receiver runs
                    // during the minute 22:30 local time, not at 22:31.
                    if (shutdownParams.minute == currentMinute) {
                        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                        if (shutdownParams.hourOfTheDay == currentHour) {
                            Log.d("SHUTDOWN_WORK_TAG", "shutdown")
                            annoyUserManager.shutdown()
                        }
                    }
                }
            }
        }.invokeOnCompletion { pendingResult?.finish() }
    }
}

const val KEY_SHUTDOWN_PARAMS = "KEY_SHUTDOWN_PARAMS"
