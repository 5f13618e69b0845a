package com.selbenor.devicemanager.configuration

import io.reactivex.Observable

/**
 * An entry containing a key, an initial value and an observable
 */
interface KeyedObservable<K, T> {
    val key : K
    val initialValue : T?
    val observable : Observable<T>
}
