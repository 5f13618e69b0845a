package com.fennevik.common.utils

import com.fennevik.common.log.Log
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The logger of these extensions.
 */
private val LOG = Logger.getLogger("CoroutineExtensions")

/**
 * Cancels the children jobs of a [CoroutineScope].
 */
fun CoroutineScope.cancelChildren() {
    coroutineContext.cancelChildren()
}

/**
 * Launch a coroutine in a safely way.
 *
 * @param context the context to apply to the coroutine.
 * @param start the coroutine start option.
 * @param onError the method to be called on error.
 * @param onCancel the method to be called on cancellation of the coroutine.
 * @param finally the method to be called on finally.
 * @param block the code to be executed in the coroutine.
 */
fun CoroutineScope.launchSafely(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    onError: (Exception) -> Unit = {},
    onCancel: (Exception) -> Unit = {},
    `finally`: () -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
): Job {
    return launch(context = context, start = start) {
        // Cancellation is caught before the general Exception clause because CancellationException
        // is itself an Exception; in the other order cancellations would reach onError. Throwables
        // that are not Exceptions are not caught here.
        try {
            block()
        } catch (e: CancellationException) {
            // The level check skips collecting the caller data when SEVERE logging is disabled.
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)

                LOG.logp(
                    Level.SEVERE,
                    logData.className,
                    logData.toString(),
                    "Coroutine cancellation : $e",
                    null as Throwable?
                )
            }

            onCancel(e)
        } catch (e: Exception) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)

                LOG.logp(
                    Level.SEVERE,
                    logData.className,
                    logData.toString(),
                    "Coroutine exception : $e",
                    null as Throwable?
                )
            }

            onError(e)
        } finally {
            // This runs after success, after an error and after a cancellation, once the matching
            // handler has returned.
            `finally`()
        }
    }
}
