package com.fennevik.common.utils

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.newSingleThreadContext
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Resubscribes on error after a delay of startDelay * 2^n, where n is the number of consecutive
 * failures capped at [retries]. The counter is reset once an item is emitted.
 */
fun <T> Observable<T>.exponentialBackoff(startDelay: Long,
                                         unit: TimeUnit,
                                         retries: Int,
                                         scheduler: Scheduler = Schedulers.computation()): Observable<T> {
    // One counter per call, shared by every subscriber of the returned stream. With startDelay 100
    // ms and retries 3, the delays run 100, 200, 400, 800, 800 ms.
    val retryCount = AtomicInteger()
    // Each timer emission triggers a resubscription. Errors never reach downstream, so retrying
    // never stops.
    return retryWhen { errorObservable: Observable<out Throwable> ->
        errorObservable.flatMapSingle { error: Throwable ->
            Single.timer((startDelay * Math.pow(2.0, Math.min(retryCount.getAndIncrement(), retries).toDouble())).toLong(),
                    unit,
                    scheduler)
        }
    }.doOnNext { retryCount.set(0) }
}

/**
 * Resubscribes on error after a delay of startDelay * 2^n, where n is the number of consecutive
 * failures capped at [retries]. The counter is reset once an item is emitted.
 */
fun <T> Flowable<T>.exponentialBackoff(startDelay: Long,
                                       unit: TimeUnit,
                                       retries: Int,
                                       scheduler: Scheduler = Schedulers.computation()): Flowable<T> {
    val retryCount = AtomicInteger()
    // Same delay schedule and counter reset as the Observable variant.
    return retryWhen { errorFlowable: Flowable<out Throwable> ->
        errorFlowable.flatMapSingle { error: Throwable ->
            Single.timer((startDelay * Math.pow(2.0, Math.min(retryCount.getAndIncrement(), retries).toDouble())).toLong(),
                    unit,
                    scheduler)
        }
    }.doOnNext { retryCount.set(0) }
}

/**
 * Combines the latest values of this observable and [source] into pairs.
 */
fun <U, T> Observable<U>.with(source: ObservableSource<T>): Observable<Pair<U, T>> {
    // Emits nothing until both sources have emitted at least once.
    return Observable.combineLatest(
        this, source,
        BiFunction(::Pair)
    )
}

/**
 * Work runs in submission order on one thread named [name].
 */
fun singleThreadScheduler(name: String = "singleThreadScheduler"): Scheduler {
    return Schedulers.from(Executors.newSingleThreadExecutor { r -> Thread(r, name) })
}

fun coroutineThreadScheduler(name: String = "singleThreadCoroutineScheduler"): Scheduler {
    return newSingleThreadContext(name).asScheduler(true)
}
