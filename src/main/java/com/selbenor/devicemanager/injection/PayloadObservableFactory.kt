/*
 * Turns each payload list from `PayloadDownloadTransformer` into a set of ids and passes a set on
 * only after one minute with no newer list. Because `switchMapSingle` disposes the pending timer
 * on every new emission, receiving {1,2} and then {1,2,3} thirty seconds later emits only {1,2,3},
 * ninety seconds after the first list arrived.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.PayloadDownloadTransformer
import com.selbenor.devicemanager.configuration.PayloadGarbageCollector
import com.fennevik.common.log.Log
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val PayloadObservableFactory: Scope.(ParametersHolder) -> Observable<Set<Int>> = {

    get<PayloadDownloadTransformer>()
        .payloadObservable
        .map { payloads -> payloads.map { it.id }.toSet() }
        .switchMapSingle { ids ->
            val log = PayloadGarbageCollector.LOG
            // The message is logged only when FINE is enabled, so the log data and message string
            // are not built otherwise.
            val level = Level.FINE
            if (log.isLoggable(level)) {
                // The class name and text from this log data become the source class and method
                // passed to `logp`.
                val logData = Log.getLogData(3)
                log.logp(level, logData.className, logData.toString(), "Received payloads $ids. Waiting...", null as Throwable?)
            }
            // Hand the ids on after a minute; a newer emission cancels the pending wait
            Single.timer(1L, TimeUnit.MINUTES).map { ids }
        }
}
