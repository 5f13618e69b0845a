package com.selbenor.devicemanager.retainedtopics

import android.util.Log
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.fennevik.common.context.ExecutionContext
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import io.reactivex.schedulers.Schedulers

/**
 * Follows the retained class-devices enslavement topic, where the class keeps what it holds the
 * device to, in the form the status topic reports it: while it says locked, the device is under
 * the student lock; when it no longer does, the lock it put ends. Retained, the order is met
 * again each time the device connects.
 */
class RetainedEnslavementTopicManager(
    executionContext: ExecutionContext,
    private val mqttManager: MQTTManager,
    private val annoyUserManager: AnnoyUserManager
) {
    private val topic = "/selbenor/classes/devices/${executionContext.deviceId}/enslavement"

    fun start() {
        mqttManager.topicObservable(topic, RetainedStatusTopicHandler())
            .subscribeOn(Schedulers.io())
            .map { it.locked != null }
            .distinctUntilChanged()
            // Only a lock this topic put is ended by it.
            .skipWhile { !it }
            .subscribe({ locked ->
                if (locked) annoyUserManager.lock(emptyList(), false, null, true) else annoyUserManager.unlock()
            }, {
                Log.e("RetainedEnslavementTopicManager", "error", it)
            })
    }
}
