package com.fennevik.common.utils

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineDispatcher
import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.rx2.asScheduler as rxScheduler

/**
 * A [Scheduler] that runs its work on [dispatcher]. With [takeOver] the scheduler owns the
 * dispatcher, and shutdown() closes it (a dispatcher with its own threads then stops them).
 */
class CoroutineDispatcherScheduler(
    private val dispatcher: CoroutineDispatcher,
    private val takeOver: Boolean
) : Scheduler() {

    private val wrapped = dispatcher.rxScheduler()

    override fun createWorker(): Worker = wrapped.createWorker()

    override fun scheduleDirect(run: Runnable, delay: Long, unit: TimeUnit): Disposable =
        wrapped.scheduleDirect(run, delay, unit)

    override fun shutdown() {
        if (takeOver) {
            (dispatcher as? Closeable)?.close()
        }
    }
}
