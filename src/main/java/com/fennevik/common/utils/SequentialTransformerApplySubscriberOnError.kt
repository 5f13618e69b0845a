/*
 * Ends the downstream stream with a failed operation's error.
 */
package com.fennevik.common.utils

import io.reactivex.ObservableEmitter

internal class SequentialTransformerApplySubscriberOnError(
    private val emitter: ObservableEmitter<Any>

) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Unlike onError, skips the global handler once disposed.
        emitter.tryOnError(error)
    }
}
