package com.selbenor.devicemanager.configuration

import com.fennevik.common.log.Log
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Combines an incoming list of observables and updates into a list
 *
 * The observables get combined in one list and each update creates a collection the size of the original list.
 * If one of the observables was completed, that observable gets unsubscribed from.
 *
 * Every value in the emitted collection represents the latest value of its observable.
 */
internal class ObservableCollectionTransformer<K, T> :
    ObservableTransformer<Collection<KeyedObservable<K, T>>, Collection<T>> {

    companion object {
        private val LOG = Logger.getLogger(ObservableCollectionTransformer::class.java.name)
    }

    internal var emitter: ObservableEmitter<Collection<T>>? = null

    /** Keeps the current value per key */
    private val values: MutableMap<K, T> = mutableMapOf()

    /** Keeps track of the individual subscriptions */
    internal val disposables: MutableMap<K, Disposable> = mutableMapOf()

    /** Combines all `disposables` in one collection to unsubscribe */
    private var disposable: CompositeDisposable = CompositeDisposable()

    /** Current keys used to create the new payload */
    internal var keys: Set<K> = emptySet()

    /** The subscription to the upstream collections, ended when the downstream one ends */
    private var upstreamDisposable: Disposable? = null

    /**
     * clear keeps the CompositeDisposable usable for a later subscription, and nulling the emitter
     * lets a new subscriber pass the single-emitter check.
     */
    internal fun stop() {
        disposable.clear()
        emitter = null
        disposables.clear()
        values.clear()
    }

    internal fun onNext(force: Boolean = false) {
        emitter?.apply {
            // Without force nothing is emitted until some value is known; force lets an empty
            // collection through.
            if (values.isNotEmpty() || force) {
                // Keys without a value yet are skipped, so the collection can be shorter than
                // keys. With keys [a, b, c] and values only for a and c, [valueA, valueC] is
                // emitted in key order.
                val collection = keys.mapNotNull { values[it] }
                onNext(collection)
            }
        }
    }

    private fun onError(t: Throwable) {
        emitter?.onError(t)
    }

    private fun addObservable(keyedObservable: KeyedObservable<K, T>, change: Boolean = false) {
        val key = keyedObservable.key
        if (change) {
            // remove existing if there is one
            removeObservable(key, true)
        }
        val disposable = keyedObservable.observable.subscribe({
            // keep latest value
            values[key] = it
            onNext()
        }, {
            onError(it)
        }, {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "Observable with key $key has been completed",
                    null as Throwable?
                )
            }
            removeObservable(key)
        })
        this.disposable.add(disposable)
        disposables[key] = disposable

        // if it's not a change, the "initialValue" will set the value if needed
        if (!change) {
            val initial = keyedObservable.initialValue
            if (initial != null) {
                values[key] = initial
            }
        }
    }

    /**
     * Only acts on keys still tracked, so removing the same key twice is a no-op.
     */
    private fun removeObservable(key: K, keepValue: Boolean = false) {
        // the item may have been completed before our updates were successfully sent
        // and a previous update might still satisfy the payload
        // using an internal map "disposables" this can be handled easily
        disposables.remove(key)?.let {
            disposable.remove(it)
            if (!keepValue) {
                values.remove(key)
            }
        }
    }

    override fun apply(upstream: Observable<Collection<KeyedObservable<K, T>>>): ObservableSource<Collection<T>> {
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Applying transformation", null as Throwable?)
        }
        return Observable.create<Collection<T>> { e ->
            check(emitter == null) { "Already have an emitter" }
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "Being subscribed. Connecting upstream for receiving configurations",
                    null as Throwable?
                )
            }

            // Only one subscriber at a time; a second subscription while this emitter is set fails
            // the check above.
            emitter = e

            // called when unsubscribed from outside
            e.setCancellable {
                // Also runs after the emitter receives onError or onComplete, since create
                // disposes at that point.
                stop()
                upstreamDisposable?.dispose()
            }

            // doOnError runs before the error handler below, so stop has already cleared the
            // emitter when that handler runs; the handler passes the error on through e.
            upstreamDisposable = upstream.doOnError {
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while managing payloads", it)
                }
                stop()
            }.subscribe({
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "Received new items with ${it.size} entries. grouping by key",
                        null as Throwable?
                    )
                }
                // get all keys represented from the payload
                val incoming = it.groupBy { kvp -> kvp.key }.mapValues { kvp ->
                    // multiple items with the same key would suggest a bad configuration
                    // getting the first element out of the group
                    kvp.value.first()
                }

                // incoming keeps first-appearance order and only the first entry per duplicate
                // key; that order becomes the order of emitted values.
                val current = disposables.keys

                // Assigned before subscribing, so values emitted synchronously inside
                // addObservable are collected against the new key set.
                keys = incoming.keys

                // minus builds new sets, so toAdd and toRemove stay fixed while removeObservable
                // mutates disposables, which current is a live view of.
                val toAdd = keys.minus(current)
                val toRemove = current.minus(keys)
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "${incoming.size} items, current ${current.size}, outgoing ${toRemove.size}, incoming ${keys.size}",
                        null as Throwable?
                    )
                }
                // remove existing
                toRemove.forEach { old -> removeObservable(old) }

                // add all new
                toAdd.forEach { new ->
                    addObservable(incoming.getValue(new))
                }

                if (toRemove.isNotEmpty() || toAdd.isNotEmpty()) {
                    // Forcing when something was removed lets an emptied key set still reach
                    // downstream as an empty collection.
                    onNext(toRemove.isNotEmpty())
                }
            }, {
                e.onError(it)
                stop()
            })
        }
    }
}
