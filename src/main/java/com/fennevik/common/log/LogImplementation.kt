package com.fennevik.common.log

import com.fennevik.common.log.Log.level
import com.fennevik.common.log.Log.logger
import java.util.logging.ConsoleHandler
import java.util.logging.Logger

/**
 * What Log's tag-based functions write through; Log.sqoolLogImplementation holds the one in use.
 */
interface LogImplementation {
    fun log(level: Int, tag: String, msg: String)
    fun log(level: Int, tag: String, msg: String, tr: Throwable)
    fun log(level: Int, tag: String, msg: () -> String)
    fun log(level: Int, tag: String, t: Throwable, message: () -> String)
    fun isLevelEnabled(level: Int): Boolean
    fun isLevelEnabled(level: Int, tag: String): Boolean
}

/**
 * Writes to java.util.logging: the tag names the logger and the level maps as Log's Int.level does,
 * so a logger's configured level gates its messages and a lazy message is built only when it passes.
 * With console, the root logger gets a console handler if it has none; Android passes false and
 * installs its own handler.
 */
open class DefaultImplementation(console: Boolean = true) : LogImplementation {

    init {
        val root = Logger.getLogger("")
        if (console && root.handlers.none { it is ConsoleHandler }) {
            root.addHandler(ConsoleHandler())
        }
    }

    override fun log(level: Int, tag: String, msg: String) {
        level.logger(tag)?.let { (logger, javaLevel) -> logger.log(javaLevel, msg) }
    }

    override fun log(level: Int, tag: String, msg: String, tr: Throwable) {
        level.logger(tag)?.let { (logger, javaLevel) -> logger.log(javaLevel, msg, tr) }
    }

    override fun log(level: Int, tag: String, msg: () -> String) {
        level.logger(tag)?.let { (logger, javaLevel) -> logger.log(javaLevel, msg()) }
    }

    override fun log(level: Int, tag: String, t: Throwable, message: () -> String) {
        level.logger(tag)?.let { (logger, javaLevel) -> logger.log(javaLevel, message(), t) }
    }

    override fun isLevelEnabled(level: Int) = Logger.getGlobal().isLoggable(level.level)

    override fun isLevelEnabled(level: Int, tag: String) = level.logger(tag) != null
}
