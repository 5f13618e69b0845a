/*
 * Compile-time constants for the debug flag and the logging level settings.
 */
package com.fennevik.android.common

object BuildConfig {
    const val DEBUG_MODE = false
    const val LOG_LEVEL = 1
    const val LOG_FORCE = 0
}
