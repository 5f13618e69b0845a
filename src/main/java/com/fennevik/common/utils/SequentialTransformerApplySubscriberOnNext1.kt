package com.fennevik.common.utils

import io.reactivex.ObservableEmitter

internal class SequentialTransformerApplySubscriberOnNext1(
    private val emitter: ObservableEmitter<Any>,
    private val subscriber: SequentialTransformerApplySubscriber
) : (Any) -> Unit {
    override fun invoke(p1: Any) {
        emitter.onNext(p1)
        // Asking for the next item only after emitting keeps operations one at a time.
        subscriber.request(1)
    }
}
