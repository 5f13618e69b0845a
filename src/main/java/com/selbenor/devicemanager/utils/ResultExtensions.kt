package com.selbenor.devicemanager.utils

import java.util.concurrent.CancellationException

/**
 * Run [block] and return its result as [Result] or propagate eventual [CancellationException].
 */
fun <T> runSuspendCatching(block: () -> T): Result<T> =
    runCatching(block).onFailure { if (it is CancellationException) throw it }

/**
 * Apply a safe CancellationException aware [transform] to this [Result].
 */
inline fun <R, T : R> Result<T>.recoverSuspendCatching(transform: (Throwable) -> R): Result<R> =
    exceptionOrNull()?.let { runCatching { transform(it) }.onFailure { t -> if (t is CancellationException) throw t } }
        ?: this

/**
 * Run [work] up to [retries] times until it succeeds.
 *
 * @param work Work to run
 * @param predicate predicate check if we have to retry after a [work] failure
 */
internal suspend fun <T : Any> runRetry(
    retries: Int,
    work: suspend () -> Result<T>,
    predicate: suspend (Throwable) -> Boolean = { true }
): Result<T> {
    var result: Result<T> = Result.failure(Exception("No result"))
    var attempt = 0
    // retries counts total calls. With 3 and constant failure, work runs three times and the third
    // failure is returned. With 0 or less, work never runs.
    while (attempt < retries) {
        result = work.invoke()
        if (result.isSuccess) return result
        val error = result.exceptionOrNull() ?: return result
        // A false predicate stops at once with that failure.
        if (predicate(error).not()) return result
        attempt++
    }
    return result
}
