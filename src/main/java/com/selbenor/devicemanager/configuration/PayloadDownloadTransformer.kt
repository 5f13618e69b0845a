/*
 * Turns a stream of configuration maps into a stream of maps holding only the units whose payload
 * is reported ok, and answers "list" and "restart" commands about those payloads. Each incoming
 * map is grouped by payload id, and each id gets a PublishSubject composed with a SingleJarManager
 * whose statuses are collected in payloadStatuses. Once a status changes and every group has
 * reported, the units of ok groups go downstream as one sorted map, and a PayloadStatusListEvent
 * goes to processEventObserver. One downstream subscriber is allowed at a time; its disposal, an
 * upstream error or completion calls stop, which drops every per-id chain and status.
 */
package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.selbenor.devicemanager.model.JarPayloadItem
import com.selbenor.devicemanager.model.Payload
import com.selbenor.devicemanager.utils.payloadsDirectory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.services.RequestPerformer
import com.fennevik.sqoolcommon.security.JarVerifier
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

/** A configuration: its units by name. */
typealias Payloads = Map<String, JarPayloadItem>

/** The units of a configuration grouped by the payload they run from, by payload id. */
typealias ConfigurationUnitsMap = Map<Int, List<JarPayloadItem>>

class PayloadDownloadTransformer(
    context: ExecutionContext,
    private val gson: Gson,
    private val jarVerifier: JarVerifier,
    private val performer: RequestPerformer,
    private val processEventObserver: Observer<ProcessEvent<*>>
) : ObservableTransformer<Payloads, Payloads>, CommandHandler {
    // Name under which this handler takes commands; handleCommand then matches the command's own
    // subcommand case-insensitively.
    override val command: String
        get() = "payload"

    companion object {
        private val LOG = Logger.getLogger(PayloadDownloadTransformer::class.java.name)
    }

    /* Logs with the caller's class and method taken from LogData */
    private inline fun log(level: Level, throwable: Throwable? = null, message: () -> String) {
        if (LOG.isLoggable(level)) {
            val logData = Log.getLogData(3)
            LOG.logp(level, logData.className, logData.toString(), message(), throwable)
        }
    }

    // Non-null only while a downstream subscriber is attached; apply refuses a second subscription
    // while it is set, and stop resets it.
    private var emitter: ObservableEmitter<Payloads>? = null

    // The current configuration by payload id; each list holds at least one unit, since groupBy
    // builds no empty groups, so index 0 is used as that group's payload.
    private var configurationUnits: ConfigurationUnitsMap = mapOf()

    // one observer for id
    private val payloadObservers: MutableMap<Int, PublishSubject<Payload>> = mutableMapOf()
    // Latest status per payload id; it is cleared on each new configuration, so every group must
    // report again before complete turns true.
    private val payloadStatuses: MutableMap<Int, SingleJarManager.Status> = mutableMapOf()
    private val disposables: MutableMap<Int, Disposable> = mutableMapOf()

    // Per-payload files live under a subdirectory named by the id, which restartPayload deletes.
    private val baseDirectory: File = context.payloadsDirectory

    // True when as many ids have a status as there are groups, e.g. 2 of 3 groups reported gives
    // false and nothing is emitted yet.
    private val complete: Boolean
        get() = payloadStatuses.size == configurationUnits.size

    // Holds every per-id subscription; clearing it in stop disposes them all.
    private var disposable = CompositeDisposable()

    /** The subscription to the configurations, ended when the downstream one ends */
    private var upstreamDisposable: Disposable? = null

    private val payloadSubject = PublishSubject.create<Set<Payload>>()
    // Emits the set of payloads after each configuration that changes anything; hide keeps
    // subscribers from casting back to the subject.
    val payloadObservable = payloadSubject.hide()

    // After this, the next configuration treats every id as new and builds fresh chains;
    // configurationUnits itself is kept.
    private fun stop() {
        disposable.clear()
        emitter = null
        disposables.clear()
        payloadStatuses.clear()
        payloadObservers.clear()
    }

    // The subject is subscribed before anything is pushed to it, since a PublishSubject drops
    // items sent with no subscriber. A status that isChanged reports as different from the
    // previous one triggers a new emission, but only once all groups have a status.
    private fun addPayloadObserver(id: Int) {
        val manager =
            SingleJarManager(baseDirectory, id, gson, jarVerifier, performer, processEventObserver)
        val observer = PublishSubject.create<Payload>()
        payloadObservers[id] = observer
        val r = observer.compose(manager).subscribe { status ->
            val current = payloadStatuses[id]
            payloadStatuses[id] = status
            if (status.isChanged(current) && complete) {
                emitConfiguration()
            }
        }
        disposable.add(r)
        disposables[id] = r
    }

    // CompositeDisposable.remove also disposes the subscription, so the id's manager stops and its
    // subject and status go with it.
    private fun removePayloadObserver(id: Int) {
        // need to remove only if it has already been added
        disposables[id]?.let {
            disposable.remove(it)
            payloadObservers.remove(id)
            payloadStatuses.remove(id)
        }
    }

    data class PayloadStatus(val id: Int, val name: String? = null, val status: SingleJarManager.Status?)

    // getValue throws NoSuchElementException if an id has a status but no units in
    // configurationUnits.
    private val payloadStatusList get() = payloadStatuses.map { (id, status) ->
        com.selbenor.devicemanager.configuration.PayloadStatus(id, configurationUnits.getValue(id)[0].payload.name, status)
    }

    // Runs only when complete. Units of ok groups are merged and keyed by name: with group 1 [b,
    // a] ok and group 2 [c] failed, downstream gets {a, b}. With no ok group nothing goes
    // downstream, but the status event is still sent.
    private fun emitConfiguration() {
        /* We are collecting classes as keys to remove duplicates */
        val parsers = configurationUnits
            .filterKeys { payloadStatuses[it]!!.isOk() }
            .values
            .flatten()
            .associateBy { it.name!! }
            .toSortedMap() // Sorted map for parsers to have a consistent order
        if (parsers.isNotEmpty()) {
            /* Send them to be evaluated as configuration */
            emitter?.onNext(parsers)
        }
        processEventObserver.onNext(PayloadStatusListEvent(payloadStatusList))
    }

    // One payload per group, taken from its first unit.
    val payloadSet get() = configurationUnits.values.map { it[0].payload }.toSet()

    // Status is null for groups that have not reported since the last configuration.
    private val statusList get() = configurationUnits.map {
        (id, parsers) -> mapOf("id" to id, "status" to payloadStatuses[id], "name" to parsers[0].payload.name, "units" to parsers.map { it.name })
    }

    // Deleting the id's directory between removal and re-adding makes the fresh manager start with
    // no files for it; any exception becomes the returned message instead of escaping the command.
    private fun restartPayload(id: Int): String {
        return try {
            removePayloadObserver(id)
            File(baseDirectory, id.toString()).deleteRecursively()
            addPayloadObserver(id)
            configurationUnits[id]?.get(0)?.payload?.let {
                payloadObservers[id]?.onNext(it)
            }
            "ok"
        } catch (e: Exception) {
            "Exception while restarting $id: $e"
        }
    }

    private fun restartAllPayloads(): String {
        // Keys are copied first because restartPayload removes and re-adds entries in
        // payloadObservers while iterating. With ids 3 and 5 it returns "ok, ok".
        return payloadObservers.keys.toList().map { restartPayload(it) }.joinToString(", ")
    }

    // "restart" with id 0 restarts every payload; a missing id gives a usage message rather than
    // an error.
    override fun handleCommand(command: Command): Maybe<*> {
        return when (command.command.lowercase()) {
            "list" -> Maybe.just(statusList)
            "restart" -> {
                command.arguments?.get("id")?.asInt?.let {
                    Maybe.just(
                        if (it == 0) { restartAllPayloads() }
                        else { restartPayload(it) }
                    ) } ?: Maybe.just("Please give an `id` argument")
            }
            else -> {
                Maybe.just("Unknown command ${command.command}")
            }
        }
    }

    override fun apply(upstream: Observable<Payloads>): ObservableSource<Payloads> {
        log(Level.FINE) { "Applying transformation" }
        // An exception thrown here, such as the check below failing, is delivered to the
        // subscriber as onError by Observable.create.
        return Observable.create { e ->
            check(emitter == null) { "Already have an emitter" }
            log(Level.FINE) { "Being subscribed. Connecting upstream for receiving configurations" }
            emitter = e
            // Disposing downstream frees the emitter and ends the upstream subscription.
            e.setCancellable {
                stop()
                upstreamDisposable?.dispose()
            }
            upstreamDisposable = upstream
                .doOnError {
                    log(Level.SEVERE, it) { "Error while managing payloads" }
                    stop()
                }
                .subscribe({ payloads ->
                    log(Level.FINE) { "Received configuration map with ${payloads.size} entries. grouping by payload" }
                    // Each unit's name is set to its map key, so {"a": unit of payload 1, "b":
                    // unit of payload 1, "c": unit of payload 2} becomes {1: [a, b], 2: [c]}.
                    val newConfiguration = payloads.entries
                        .map { (name, payload) -> payload.also { it.name = name } }
                        .groupBy { it.payload.id }
                    /* Remove payload statuses (clear them) for the new configuration */
                    payloadStatuses.clear()

                    /* remove keys for which new configuration units are of different payload id */
                    val toRemove = newConfiguration.filterValues { !it.haveSamePayload }.keys

                    // Replaced before ids are added or removed so that complete and
                    // emitConfiguration compare against the new groups.
                    configurationUnits = newConfiguration.filterKeys { it !in toRemove }

                    log(Level.FINE) { "${newConfiguration.size} payloads received, ${configurationUnits.size} remaining after removing inconsistent ones" }

                    /* Calculate payloads to delete and add */
                    val currentIds = payloadObservers.keys
                    val newIds = configurationUnits.keys
                    val toAdd = newIds - currentIds
                    val toDelete = currentIds - newIds

                    log(Level.FINE) { "${newConfiguration.size} payloads, current ${currentIds.size}, outgoing ${toDelete.size}, incoming ${newIds.size}" }

                    /* delete and add payloads */
                    toDelete.forEach { id -> removePayloadObserver(id) }
                    // Ids present in both configurations keep their existing manager and only get
                    // their payload pushed again below.
                    toAdd.forEach { id -> addPayloadObserver(id) }
                    /* Send new configurations (continue on their respective pipelines) */
                    log(Level.FINE) { "Dispatching ${configurationUnits.size} configuration units lists.." }
                    // With no groups no manager would ever report, so emitConfiguration would
                    // never run; the empty map is sent directly instead.
                    if (configurationUnits.isEmpty()) {
                        /* Here we send an empty payload map */
                        emitter?.onNext(mapOf())
                    } else {
                        configurationUnits.forEach { (id, confList) -> payloadObservers[id]?.onNext(confList[0].payload) }
                    }
                    // Skipped only when both the previous and the new configuration had no
                    // payloads.
                    if (toDelete.isNotEmpty() || newIds.isNotEmpty()) {
                        processEventObserver.onNext(PayloadStatusListEvent(payloadStatusList))
                        payloadSubject.onNext(payloadSet)
                    }
                },
                    {
                        log(Level.SEVERE, it) { "Error downloading payloads" }
                        // doOnError has already cleared emitter, so the error goes through e.
                        e.onError(it)
                        // Cleanup runs again here, as doOnError already called stop before this
                        // handler.
                        stop()
                    },
                    {
                        // Completion is forwarded only while the emitter is still attached, then
                        // every per-id chain is dropped.
                        emitter?.onComplete()
                        stop()
                    })
        }
    }
}
