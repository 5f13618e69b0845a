package com.fennevik.sqoolcommon.mqtt

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Completes at the first true value, or when the source ends without one.
 */
fun Observable<Boolean>.onTrue(): Completable = filter { b -> b }.firstElement().ignoreElement()
