/*
 * Keeps one open emitter per key, so a subscriber to a key gets a single true and then completion
 * when that key is removed, replaced by a newer subscription, or pruned by adjust.
 */
package com.fennevik.common.utils

import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class CompleterMap<K> {
    private val completerEmitters = mutableMapOf<K, ObservableEmitter<Boolean>>()
    fun remove(key: K) {
        completerEmitters.remove(key)?.let {
            it.onNext(true)
            it.onComplete()
        }
    }

    operator fun get(key: K): Observable<Boolean> = Observable
            .create<Boolean> { emitter ->
                remove(key)
                completerEmitters[key] = emitter
            }

    // Completes and drops every stored key not in incomingKeys, returning the dropped keys
    fun adjust(incomingKeys: Collection<K>): Set<K> = completerEmitters.keys
            .minus(incomingKeys)
            .onEach { remove(it) }


    fun clear() {
        adjust(emptySet())
    }

}
