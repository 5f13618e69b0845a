package com.fennevik.common.exception

/**
 * Reports an error that the app handled and goes on from.
 */
interface ExceptionLogger {
    fun logException(t: Throwable)
}
