package com.fennevik.common.utils

import io.reactivex.FlowableSubscriber
import io.reactivex.ObservableEmitter
import org.reactivestreams.Subscription

/**
 * Takes the upstream items of a [SequentialTransformer] one at a time: each item's operation must
 * end (SequentialTransformerApplySubscriberOnSuccess then asks for the next) before another starts.
 * An operation's error ends the stream; the upstream's end ends it once the running operation is done.
 */
@Suppress("UNCHECKED_CAST")
internal class SequentialTransformerApplySubscriber(
    emitter: ObservableEmitter<*>,
    transformer: SequentialTransformer<*, *>
) : FlowableSubscriber<Any?> {

    private val emitter = emitter as ObservableEmitter<Any>
    private val transformer = transformer as SequentialTransformer<Any?, Any>
    private lateinit var subscription: Subscription
    private var running = false
    private var upstreamDone = false

    override fun onSubscribe(s: Subscription) {
        subscription = s
        emitter.setCancellable { s.cancel() }
        s.request(1)
    }

    override fun onNext(t: Any?) {
        synchronized(this) { running = true }
        transformer.factory(t).subscribe(
            SequentialTransformerApplySubscriberOnSuccess(emitter, this),
            SequentialTransformerApplySubscriberOnError(emitter)
        )
    }

    override fun onError(t: Throwable) {
        emitter.tryOnError(t)
    }

    override fun onComplete() {
        val idle = synchronized(this) {
            upstreamDone = true
            !running
        }
        if (idle) emitter.onComplete()
    }

    fun request(n: Long) {
        val done = synchronized(this) {
            running = false
            upstreamDone
        }
        if (done) emitter.onComplete() else subscription.request(n)
    }
}
