/*
 * Sends log calls either to a swappable LogImplementation or to java.util.logging loggers. The
 * Android-style level constants go unchanged to the implementation, while the java.util.logging
 * paths first map them to a Level through the level extension. Those paths find the calling frame
 * by walking the current thread's stack past every frame from Log.kt, and pass that frame's data
 * to logp as the source class and method. In the java.util.logging paths, message lambdas run only
 * after an isLoggable check passes.
 */
package com.fennevik.common.log

import com.fennevik.common.utils.tryOrNull
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Kotlin callers name these as members of Log (Log.getLogData(), Log.e(...)).
 */
object Log {
    const val VERBOSE: Int = 2
    const val DEBUG: Int = 3
    const val INFO: Int = 4
    const val WARN: Int = 5
    const val ERROR: Int = 6
    const val ASSERT: Int = 7

    /**
     * Every Android-style method below forwards to whatever implementation is assigned here at the
     * time of the call.
     */
    var sqoolLogImplementation: LogImplementation = DefaultImplementation()

    /**
     * The parameter is a starting index into the stack trace, not a log level. From that index the
     * loop skips each frame whose file is Log.kt, so the first frame from another file becomes the
     * caller. Any exception, such as running past the end of the array, yields a default LogData.
     */
    fun getLogData(level: Int = DEBUG): LogData {
        return try {
            val threadElements = Thread.currentThread().stackTrace
            var pointer = level
            while (threadElements[pointer].fileName == "Log.kt") {
                pointer++
            }
            LogData(threadElements[pointer])
        } catch (exception: Exception) {
            LogData()
        }
    }

    fun v(tag: String, msg: String) = sqoolLogImplementation.log(VERBOSE, tag, msg)
    fun v(tag: String, msg: String, tr: Throwable) = sqoolLogImplementation.log(VERBOSE, tag, msg, tr)

    fun d(tag: String, msg: String) = sqoolLogImplementation.log(DEBUG, tag, msg)
    fun d(tag: String, msg: String, tr: Throwable) = sqoolLogImplementation.log(DEBUG, tag, msg, tr)

    fun i(tag: String, msg: String) = sqoolLogImplementation.log(INFO, tag, msg)
    fun i(tag: String, msg: String, tr: Throwable) = sqoolLogImplementation.log(INFO, tag, msg, tr)

    fun w(tag: String, msg: String) = sqoolLogImplementation.log(WARN, tag, msg)
    fun w(tag: String, msg: String, tr: Throwable) = sqoolLogImplementation.log(WARN, tag, msg, tr)

    fun e(tag: String, msg: String) = sqoolLogImplementation.log(ERROR, tag, msg)
    fun e(tag: String, msg: String, tr: Throwable) = sqoolLogImplementation.log(ERROR, tag, msg, tr)

    fun log(level: Int, tag: String, msg: () -> String) = sqoolLogImplementation.log(level, tag, msg)
    fun log(level: Int, tag: String, msg: String) = sqoolLogImplementation.log(level, tag, msg)
    fun log(level: Int, tag: String, msg: String, t: Throwable) = sqoolLogImplementation.log(level, tag, msg, t)
    fun log(level: Int, tag: String, t: Throwable, message: () -> String) = sqoolLogImplementation.log(level, tag, t, message)

    fun isLevelEnabled(level: Int) = sqoolLogImplementation.isLevelEnabled(level)
    fun isLevelEnabled(level: Int, tag: String) = sqoolLogImplementation.isLevelEnabled(level, tag)

    /**
     * currentLevel is the threshold. For example, with currentLevel INFO (4) and level DEBUG (3),
     * 4 <= 3 is false, so the lambda never runs.
     */
    fun log(currentLevel: Int, tag: String, level: Int, message: () -> String) {
        if (currentLevel <= level) {
            log(level, tag, message())
        }
    }

    fun log(currentLevel: Int, tag: String, level: Int, t: Throwable, message: () -> String) {
        if (currentLevel <= level) {
            log(level, tag, message(), t)
        }
    }


    /*
    *
    * Log extensions using Java extensions
    *
    * */
    inline val Int.level: Level
        get() = when (this) {
            // ASSERT (7) and any unlisted value, such as 0, fall to the else branch and map to
            // SEVERE.
            VERBOSE -> Level.FINER
            DEBUG -> Level.FINE
            INFO -> Level.INFO
            WARN -> Level.WARNING
            ERROR -> Level.SEVERE
            else -> Level.SEVERE
        }

    /**
     * Because this function is inline, its body runs in the caller's frame, and the stack walk
     * lands on the caller. The global logger is checked first, then the logger named by the
     * caller's tag. A null from tryOrNull skips logging without evaluating the message.
     */
    inline fun log(level: Level, tr: Throwable? = null, message: () -> String) {
        if (Logger.getGlobal().isLoggable(level)) {
            getLogData(3).let {
                tryOrNull { Logger.getLogger(it.tag) }
                    ?.takeIf { l -> l.isLoggable(level) }
                    ?.logp(level, it.className, it.toString(), message(), tr)
            }
        }
    }

    /**
     * Returns the tag's logger paired with the mapped Level only when that logger accepts the
     * level, and returns null otherwise.
     */
    internal fun Int.logger(tag: String): Pair<Logger, Level>? {
        val javaLogLevel = level
        return tryOrNull {
            Logger.getLogger(tag).run { takeIf { it.isLoggable(javaLogLevel) }?.let { Pair(this, javaLogLevel) } }
        }
    }

    inline fun Logger.v(tr: Throwable? = null, message: () -> String) = l(Level.FINER, tr, message)
    inline fun Logger.d(tr: Throwable? = null, message: () -> String) = l(Level.FINE, tr, message)
    inline fun Logger.i(tr: Throwable? = null, message: () -> String) = l(Level.INFO, tr, message)
    inline fun Logger.w(tr: Throwable? = null, message: () -> String) = l(Level.WARNING, tr, message)
    inline fun Logger.e(tr: Throwable? = null, message: () -> String) = l(Level.SEVERE, tr, message)

    /**
     * The message is built only if this logger accepts the level. The LogData's string form is
     * passed as the source-method name.
     */
    inline fun Logger.l(level: Level, tr: Throwable? = null, message: () -> String) {
        if (isLoggable(level)) {
            getLogData(3).let { logp(level, it.className, it.toString(), message(), tr) }
        }
    }

    inline fun Logger.log(level: Int, tr: Throwable? = null, message: () -> String) = l(level.level, tr, message)

    /**
     * DEBUG maps to Level.FINE through the Int overload.
     */
    fun log(msg: String) = log(DEBUG) { msg }

    inline fun log(level: Int, tr: Throwable? = null, message: () -> String) = log(level.level, tr, message)

    /**
     * Logs only the throwable, with an empty message.
     */
    fun log(level: Int, tr: Throwable) = log(level.level, tr) { "" }

    fun log(tr: Throwable, message: () -> String) = log(Level.SEVERE, tr, message)

    fun log(tr: Throwable) = log(Level.SEVERE, tr) { "" }
}

/**
 * Top-level wrappers that reach the member extension l through with(Log), so callers need no Log
 * receiver in scope.
 */
inline fun Logger.fine(tr: Throwable? = null, message: () -> String) = with(Log) { l(Level.FINE, tr, message) }
inline fun Logger.severe(tr: Throwable? = null, message: () -> String) = with(Log) { l(Level.SEVERE, tr, message) }
