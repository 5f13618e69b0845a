/*
 * Deletes stored payloads whose numeric names no longer appear in the latest set of wanted payload
 * ids. start subscribes to the id stream on the IO scheduler and passes each emitted set to
 * collect. collect lists stored payloads through fileHandler, subtracts the wanted ids and deletes
 * what is left. stop disposes the subscription, and start calls it first, so at most one
 * subscription from this instance is active.
 */
package com.selbenor.devicemanager.configuration

import com.fennevik.common.log.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.logging.Level
import java.util.logging.Logger

/**
 * This class will trigger payload garbage collection
 * in order to remove deprecated payloads. Warning it
 * will restart garbage collection if an error occurs.
 */
internal open class PayloadGarbageCollector(
        private val payloadIdObservable: Observable<Set<Int>>,
        private val fileHandler: FileHandler
) {

    /**
     * Null while stopped; holds the active subscription between start and stop.
     */
    private var disposable: Disposable? = null

    fun stop() {
        disposable?.dispose()
        disposable = null
    }

    fun start() {
        stop()
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Starting garbage collector...", null as Throwable?)
        }
        // retry() resubscribes after an upstream error, so a failing id stream does not end
        // collection. Exceptions thrown inside collect are caught there and never reach retry.
        disposable = payloadIdObservable
                .observeOn(Schedulers.io())
                .retry()
                .subscribe { collect(it) }
    }

    fun collect(payloadIds: Set<Int>) {
        try {
            // Entries whose names do not parse as integers are dropped here, so they are never
            // deleted.
            val currents = fileHandler.getPayloads()
                    .mapNotNull(String::toIntOrNull)
                    .toSet()

            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(), "Received payloads $payloadIds. Currents $currents", null as Throwable?)
            }

            // For example, stored {1, 2, 5} minus wanted {2, 3} deletes 1 and 5. An empty wanted
            // set deletes every numeric entry.
            currents.minus(payloadIds).let { payloadsToDelete ->
                if (payloadsToDelete.isNotEmpty()) {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(Level.FINE, logData.className, logData.toString(), "List of payloads to delete: ${payloadsToDelete.joinToString(", ")}", null as Throwable?)
                    }
                    payloadsToDelete.forEach {
                        if (LOG.isLoggable(Level.FINE)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(Level.FINE, logData.className, logData.toString(), "Deleting $it...", null as Throwable?)
                        }
                        fileHandler.deleteRecursively(it)
                    }
                }
            }

        } catch (e: Exception) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while garbage collecting payloads $e", e)
            }
        }
    }


    companion object {

        val LOG: Logger = Logger.getLogger(PayloadGarbageCollector::class.java.name)

    }

}
