package com.fennevik.common.utils

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import java.util.logging.Logger

/**
 * A sequential transformer which maps each source element to a [Single] (using the provided [factory])
 * and starts the next operation only after the previous operation has terminated.
 */
open class SequentialTransformer<T, R>(internal val factory: (T) -> Single<R>) : ObservableTransformer<T, R> {

    companion object {
        val LOG = Logger.getLogger(SequentialTransformer::class.java.name)
    }

    override fun apply(
        upstream: Observable<T>
    ): ObservableSource<R> {
        // Runs once per subscription, so each subscriber gets its own upstream subscription.
        fun apply(emitter: ObservableEmitter<R>) {
            val subscriber = SequentialTransformerApplySubscriber(
                emitter,
                this
            )
            // Buffering keeps items that arrive while an operation runs, because more are
            // requested only as each one finishes.
            upstream
                .toFlowable(BackpressureStrategy.BUFFER)
                .subscribe(subscriber)
        }

        return Observable.create(::apply)
    }
}
