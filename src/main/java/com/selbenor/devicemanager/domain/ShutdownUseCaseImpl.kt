/*
 * Persists a daily shutdown time and arms an exact wake-up alarm that broadcasts to
 * ShutdownAlarmReceiver at that time. schedule stores the parameters, reads them back and cancels
 * any existing alarm. When the stored parameters are active, it then sets a new alarm for the next
 * occurrence of that hour and minute.
 */
package com.selbenor.devicemanager.domain

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.selbenor.devicemanager.broadcast.ShutdownAlarmReceiver
import com.selbenor.devicemanager.broadcast.ShutdownParams
import com.selbenor.devicemanager.data.PreferencesRepository

import java.util.Calendar

internal class ShutdownUseCaseImpl(
    private val context: Context,
    private val preferencesRepository: PreferencesRepository
) : ShutdownUseCase {
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    override suspend fun schedule(shutdownParams: ShutdownParams) {
        preferencesRepository.setShutdownParams(shutdownParams)
        // The stored copy, not the argument, decides whether an alarm is set.
        val localShutdownParams = preferencesRepository.getShutdownParams()

        // cancel always to reset before activate cancel active all and reactivate if needed
        cancel()
        if (localShutdownParams?.isActive == true) {
            val calendar = Calendar.getInstance()
            // A missing hour or minute becomes 0, e.g. hour null and minute 30 gives 00:30. A time
            // already past today is taken tomorrow.
            calendar[Calendar.HOUR_OF_DAY] = localShutdownParams.hourOfTheDay ?: 0
            calendar[Calendar.MINUTE] = localShutdownParams.minute ?: 0
            calendar[Calendar.SECOND] = 0
            // Example: at 14:00 a 09:15 target is not after now, so it moves to 09:15 the next
            // day; a target equal to the current instant also moves a day.
            if (!calendar.after(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_MONTH, 1)
            startAlarm(calendar)
        }
    }

    private fun cancel() {
        val shutdownIntent = Intent(context, ShutdownAlarmReceiver::class.java)
        // Built with the same receiver intent, request code 0 and flags as in startAlarm, so it
        // refers to the alarm set there.
        val shutdownPI = PendingIntent.getBroadcast(context, 0, shutdownIntent, getFlag())

        alarmManager.cancel(shutdownPI)
    }

    /**
     * API 31 and later get FLAG_IMMUTABLE; older versions get FLAG_ONE_SHOT.
     */
    private fun getFlag(): Int =
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                PendingIntent.FLAG_IMMUTABLE
            }
            else -> {
                PendingIntent.FLAG_ONE_SHOT
            }
        }

    private fun startAlarm(calendar: Calendar) {
        val shutdownIntent = Intent(context, ShutdownAlarmReceiver::class.java)
        val shutdownPI = PendingIntent.getBroadcast(context, 0, shutdownIntent, getFlag())
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, shutdownPI)
    }
}
