/*
 * Turns the platform connectivity stream into a verified one. Offline maps straight to false,
 * while online starts an upstream check that counts as connected only on HTTP 204. A failing check
 * yields false and is retried with growing delays. One event is logged at the first failure of a
 * streak and one, with the failure count, on recovery. After a success no further check runs until
 * connectivity changes, and distinctUntilChanged drops repeats such as false on every retry.
 */
package com.fennevik.common.utils

import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.log.Event
import com.fennevik.common.log.EventLogger
import com.fennevik.common.log.Log
import com.fennevik.common.log.logEvent
import com.fennevik.common.services.ConnectivityService
import com.fennevik.common.services.HttpResponseException

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

import kotlin.math.min
import kotlin.math.pow

/**
 * Base delay in seconds for the first retry; each further failure doubles it.
 */
const val INITIAL_TIMER = 4.0
/**
 * Caps the exponent, so retry delays stop growing at 4 * 2^4 = 64 seconds.
 */
const val RETRIES_LIMIT = 4
private val LOG = Logger.getLogger("Connection")

fun verifiedConnectionObservable(runtimeContext: RuntimeContext, connectivityService: ConnectivityService, eventLogger: EventLogger): Observable<Boolean> =
        runtimeContext.connectionObservable
                .map{it.isConnected}
                .switchMap {isConnected ->
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(Level.FINE, logData.className, logData.toString(), "##CONN## Received connectivity $isConnected", null as Throwable?)
                    }
                    if (!isConnected) {
                        // Going offline disposes any running check or pending retry timer, because
                        // switchMap cancels the previous inner stream.
                        Observable.just(false)
                    } else {
                        // Failure count minus one: -1 means no outstanding failure and 0 means the
                        // first failure. It is local to each switchMap invocation, so every new
                        // online report starts again from -1.
                        var errorCount=-1
                        if (LOG.isLoggable(Level.FINE)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(Level.FINE, logData.className, logData.toString(), "##CONN## Checking connectivity upstream...", null as Throwable?)
                        }
                        connectivityService.checkConnectivity()
                                .subscribeOn(Schedulers.io())
                                .map { response ->
                                    if (LOG.isLoggable(Level.FINE)) {
                                        val logData = Log.getLogData(3)
                                        LOG.logp(Level.FINE, logData.className, logData.toString(), "##CONN## Response is ${response.code()}...", null as Throwable?)
                                    }
                                    // Any other status, even another 2xx, is thrown so it takes
                                    // the failure path below.
                                    if (response.code() == 204) {
                                        true
                                    } else {
                                        throw HttpResponseException(response.code(), "Bad 204 response")
                                    }
                                }
                                .doOnSuccess{
                                    // Runs only on a real success because it sits before
                                    // onErrorReturnItem; for example, three failures leave
                                    // errorCount at 2 and log "3".
                                    if (errorCount>=0){
                                        eventLogger.logEvent("ConnectivityCheckReturn", "errorCount" to "${errorCount + 1}")
                                        errorCount=-1
                                    }
                                }
                                .doOnError { e ->
                                    errorCount++
                                    if (errorCount == 0) {
                                        // Logged only on the first failure of a streak; non-HTTP
                                        // exceptions are reported with code 520.
                                        eventLogger.logEvent(Event("ConnectivityCheckError").apply {
                                            attribute("code", (if (e is HttpResponseException) e.code.toString() else "520"))
                                            attribute("exception", e.javaClass.simpleName)
                                            attribute("message", e.message ?: "")
                                        })
                                    }
                                    if (LOG.isLoggable(Level.FINE)) {
                                        val logData = Log.getLogData(3)
                                        LOG.logp(Level.FINE, logData.className, logData.toString(), "##CONN## Error #${errorCount+1}: $e", null as Throwable?)
                                    }
                                }
                               .onErrorReturnItem(false)
                                .repeatWhen {  completed ->
                                    completed.flatMap {
                                        // Exponential backoff while checks keep failing
                                        val delay = if(errorCount>=0) {
                                            (INITIAL_TIMER * 2.0
                                                    .pow(min(errorCount, RETRIES_LIMIT).toDouble())).toLong()
                                        } else {
                                            0L
                                        }

                                        // Failure counts 0, 1, 2, 3 and 4+ give delays of 4, 8,
                                        // 16, 32 and 64 s. After a success the delay is 0 and
                                        // Flowable.empty is returned, so nothing resubscribes and
                                        // checking stops.
                                        if (delay > 0) {
                                            if (LOG.isLoggable(Level.FINE)) {
                                                val logData = Log.getLogData(3)
                                                LOG.logp(Level.FINE, logData.className, logData.toString(), "##CONN## waiting ${delay}s for next request", null as Throwable?)
                                            }
                                            // The timer's single item resubscribes the check once
                                            // the delay has elapsed.
                                            Flowable.timer(delay, TimeUnit.SECONDS)
                                        } else {
                                            Flowable.empty<Long>()
                                        }

                                    }
                                }
                                .toObservable()
                    }
                }
               .distinctUntilChanged()
