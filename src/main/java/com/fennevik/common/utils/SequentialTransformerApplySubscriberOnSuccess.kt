/*
 * Emits an operation's result, then asks upstream for one more item.
 */
package com.fennevik.common.utils

import io.reactivex.ObservableEmitter

internal class SequentialTransformerApplySubscriberOnSuccess(
    private val emitter: ObservableEmitter<Any>,
    private val subscriber: SequentialTransformerApplySubscriber
) : (Any) -> Unit {
    override fun invoke(item: Any) {
        emitter.onNext(item)
        // Requesting only after emitting paces the next operation.
        subscriber.request(1)
    }
}
