package com.selbenor.devicemanager.j2v8

import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import com.selbenor.devicemanager.model.JarPayloadItem
import com.selbenor.devicemanager.model.TriggerType
import com.selbenor.devicemanager.utils.payloadDirectory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.scriptSource
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * The description falls back to the item's own unless overrideDescription is given.
 */
fun JarPayloadItem.scriptContext(
    context: ExecutionContext,
    trigger: String?,
    overrideDescription: String? = null
): ScriptContext {
    val dir = context.payloadDirectory(payload.id)
    return ScriptContext(
        dir,
        dir.scriptSource,
        name,
        options,
        trigger,
        payload.id,
        overrideDescription ?: description
    )
}

fun JarPayloadItem.whenScriptContext(
    context: ExecutionContext
): ScriptContext {
    val dir = context.payloadDirectory(payload.id)
    // Runs the `when` expression instead of the payload script, so an item without one evaluates
    // to "true".
    return ScriptContext(
        dir,
        `when` ?: "true",
        name,
        options,
        TriggerType.CONFIGURATION.value,
        payload.id,
        description
    )
}

private fun startHandlerThread(name: String, priority: Int = Process.THREAD_PRIORITY_BACKGROUND): Looper {
    val lock = Semaphore(0)
    val handlerThread = object : HandlerThread(name, priority) {
        override fun onLooperPrepared() {
            lock.release()
        }
    }
    handlerThread.start()
    // Blocks until onLooperPrepared fires, so the looper returned below is never null.
    // Uninterruptible so an interrupt cannot return early.
    lock.acquireUninterruptibly()
    return handlerThread.looper
}

/**
 * A [Scheduler] which runs all work on a dedicated thread associated with an
 * internal [HandlerThread] in the calling process.
 */
fun v8Scheduler(): Scheduler {
    return object : Scheduler() {

        /**
         * Every scheduler instance starts its own "v8" thread.
         */
        private val looper = startHandlerThread("v8")

        private val wrapped = AndroidSchedulers.from(looper)

        override fun createWorker(): Worker = wrapped.createWorker()

        override fun scheduleDirect(run: Runnable, delay: Long, unit: TimeUnit): Disposable = wrapped.scheduleDirect(run, delay, unit)

        override fun shutdown() {
            // Quits only when called on the v8 thread itself. From any other thread the looper
            // keeps running.
            if (looper.isCurrentThread) {
                looper.quit()
            }
        }

    }
}
