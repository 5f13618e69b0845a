/*
 * Gives a coroutine scope on the main dispatcher under a supervisor job, with a handler that
 * discards uncaught exceptions, so one failing child neither cancels its siblings nor crashes.
 */
package com.fennevik.common.utils

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

open class JobExecutor: CoroutineScope {
    private var job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext get() = (Dispatchers.Main + job) + object : AbstractCoroutineContextElement(CoroutineExceptionHandler) , CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Uncaught exceptions are ignored
        }
    }

    fun cancelTasks() {
        job.cancel()
        // A cancelled job accepts no new children, so a fresh one lets the scope launch again.
        job = SupervisorJob()
    }
}
