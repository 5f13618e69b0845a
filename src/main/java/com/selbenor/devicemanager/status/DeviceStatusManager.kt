/*
 * Keeps the latest DeviceStatus in a BehaviorSubject seeded from the copy stored in DeviceFacts.
 * Each incoming status event is folded into a copy of the current value, and every resulting
 * status is written back to DeviceFacts and then published over MQTT. The "device" command answers
 * "info" with the current status and anything else with a message. Construction subscribes both
 * streams and starts the battery monitor last.
 */
package com.selbenor.devicemanager.status

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.selbenor.devicemanager.facts.DeviceFacts
import com.fennevik.common.utils.exponentialBackoff
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.status.DeviceStatus
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class DeviceStatusManager(eventsObservable: Observable<StatusEvent<*>>,
                          private val gson: Gson,
                          private val deviceFacts: DeviceFacts,
                          mqttManager: MQTTManager,
                          batteryMonitor: BatteryMonitor): CommandHandler {

    /**
     * This is initialised before init runs, so the value is never null and the !! in the fold
     * holds.
     */
    private val deviceStatus: BehaviorSubject<DeviceStatus> = BehaviorSubject.createDefault(getLockStatus())
    private var disposables: Disposable

    init {
        eventsObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .map { event ->
                deviceStatus.value!!.copy().apply {
                    when (event) {
                        is LockDeviceEvent -> isLocked = event.value
                        is StudentLockDeviceEvent -> isDeviceLocked = event.value
                        is ProjectionDeviceEvent -> projectionOn = event.value.isNotEmpty()
                        is BatteryEvent -> batteryLevel = event.value
                    }
                }
            }
            .subscribe(deviceStatus)


        // Persist and publish every status change; restart the stream if it ever completes
        disposables = deviceStatus.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .flatMapSingle { status ->
                deviceFacts.edit().putJson(DEVICE_STATUS_KEY, gson.toJsonTree(status)).commit()
                // The commit runs before this Single is returned, so the stored copy is updated
                // even if publishing fails.
                mqttManager.publishObject("status", status, 0, true, true)
            }
            .exponentialBackoff(30, TimeUnit.SECONDS, 3)
            .repeatWhen { completed ->
                completed.flatMap {
                    // Every completion is recorded, and the stream is subscribed again five
                    // seconds later.
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("Device Status finished !"))
                    Observable.timer(5, TimeUnit.SECONDS)
                }
            }.subscribe()


        // This is started only after both subscriptions exist.
        batteryMonitor.start()
    }


    override val command = "device"
    /**
     * Matching ignores case, so "INFO" also works; firstElement takes the value the subject holds
     * now.
     */
    override fun handleCommand(command: Command) = when (command.command.lowercase()) {
        "info" -> deviceStatus.firstElement()
        else -> Maybe.just("Unknown command ${command.command}!")
    }

    /**
     * Falls back to a default DeviceStatus when nothing is stored; this runs during field
     * initialisation.
     */
    private fun getLockStatus () =
        deviceFacts.getJson(DEVICE_STATUS_KEY)
            ?.let { gson.fromJson(it, DeviceStatus::class.java) }
            ?:  DeviceStatus()

    companion object {
        const val DEVICE_STATUS_KEY = "DEVICE_STATUS_KEY"
    }
}
