/*
 * Sends the battery percentage to the given observer as a BatteryEvent, once at once and then
 * every five minutes.
 */
package com.selbenor.devicemanager.status

import android.content.Context
import android.os.BatteryManager
import io.reactivex.Observable
import io.reactivex.Observer
import java.util.concurrent.TimeUnit

class BatteryMonitor(
    context: Context,
    private val statusEventObserver: Observer<StatusEvent<*>>
) {
    private val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

    fun start() {
        // The first reading is sent synchronously, so a level exists before the first timer tick.
        statusEventObserver.onNext(getBatteryEvent())
        Observable.interval(5, TimeUnit.MINUTES).doOnNext {
            statusEventObserver.onNext(getBatteryEvent())
        }.subscribe()
    }

    private fun getBatteryEvent(): BatteryEvent {
        // Capacity is the remaining charge as an integer percentage.
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return BatteryEvent(batteryLevel)
    }
}
