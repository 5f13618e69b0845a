package com.fennevik.common.utils

import io.reactivex.ObservableEmitter

internal class SequentialTransformerApplySubscriberOnNext2(
    private val emitter: ObservableEmitter<Any>

) : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        // If the emitter is already disposed, the error is dropped instead of reaching the global
        // handler.
        emitter.tryOnError(p1)
    }
}
