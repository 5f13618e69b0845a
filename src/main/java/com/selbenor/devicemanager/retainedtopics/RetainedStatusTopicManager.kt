/*
 * Publishes this device's lock and projection state as a retained MQTT message whenever either one
 * changes. Incoming status events are filtered down to lock and projection events and merged into
 * one shared handler. Each update produces a snapshot, and repeated snapshots are dropped before
 * publishing. Publish errors are logged and turned into false, so the stream keeps running.
 */
package com.selbenor.devicemanager.retainedtopics

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selbenor.devicemanager.status.ProjectionDeviceEvent
import com.selbenor.devicemanager.status.StatusEvent
import com.selbenor.devicemanager.status.StudentLockDeviceEvent
import com.fennevik.common.context.ExecutionContext
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RetainedStatusTopicManager(
    private val eventsObservable: Observable<StatusEvent<*>>,
    executionContext: ExecutionContext,
    private val mqttManager: MQTTManager
) {
    /**
     * Each device gets its own status topic, built from the execution context's device id.
     */
    private val topic = "/selbenor/classes/devices/${executionContext.deviceId}/status"

    /**
     * Keeps the latest lock and projection values across events, and is changed inside map.
     */
    private val retainedStatusTopicHandler = RetainedStatusTopicHandler()

    fun start() {
        eventsObservable
            .subscribeOn(Schedulers.io())
            .filter { it is StudentLockDeviceEvent || it is ProjectionDeviceEvent }
            .map {
                if (it is StudentLockDeviceEvent) {
                    // Only a true value is kept, and false resets the lock entry to null.
                    retainedStatusTopicHandler.locked = if (it.value) RetainedLockStatus else null
                } else if (it is ProjectionDeviceEvent) {
                    // An empty projection value clears the projection entry to null.
                    retainedStatusTopicHandler.projection = if (it.value.isNotEmpty()) {
                        RetainedProjectionStatus(
                            it.value
                        )
                    } else null
                }

                // A fresh copy is emitted so the comparison below sees separate snapshots, because
                // comparing the same changed object would always find it equal.
                RetainedStatusTopicHandler(
                    retainedStatusTopicHandler.locked,
                    retainedStatusTopicHandler.projection
                )
            }
            .distinctUntilChanged { old: RetainedStatusTopicHandler, new: RetainedStatusTopicHandler ->
                old.locked == new.locked && old.projection == new.projection
            }
            .flatMapSingle {
                mqttManager.publishObject(
                    topic,
                    it,
                    retain = true,
                ).onErrorResumeNext {
                    Log.e("RetainedStatusTopicManager", "error", it)
                    Single.just(false)
                }
            }
            // Resubscribe 5 seconds after the stream completes
            .repeatWhen {
                it.flatMap {
                    // Each time the stream completes, this records a non-fatal exception before
                    // the delay starts.
                    FirebaseCrashlytics.getInstance()
                        .recordException(Exception("RetainedStatusTopicManager finished !"))
                    Observable.timer(5, TimeUnit.SECONDS)
                }
            }
            .subscribe({
                Log.d("RetainedStatusTopicManager", "published")
            }, {
                Log.e("RetainedStatusTopicManager", "error", it)
            })
    }
}
