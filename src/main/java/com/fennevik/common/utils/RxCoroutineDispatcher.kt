/*
 * Turns a coroutine dispatcher into an RxJava Scheduler, returning the underlying scheduler when
 * the dispatcher already wraps one.
 */
package com.fennevik.common.utils

import io.reactivex.Scheduler
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.rx2.SchedulerCoroutineDispatcher

fun CoroutineDispatcher.asScheduler(takeOver: Boolean = false): Scheduler =
        if (this is SchedulerCoroutineDispatcher) {
            scheduler
        } else {
            CoroutineDispatcherScheduler(this, takeOver)
        }
