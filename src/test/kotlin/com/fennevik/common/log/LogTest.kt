/*
 * Checks that the default log implementation sends messages to the java.util.logging logger named
 * after the tag, honours that logger's level, and never builds lazy messages that would be
 * dropped.
 */
package com.fennevik.common.log

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class LogTest {

    private val tag = "com.fennevik.test.Gated"
    /**
     * The logger is held in a field because java.util.logging keeps loggers weakly; a collected
     * logger would lose the level and handler set here.
     */
    private val logger = Logger.getLogger(tag)
    private val records = mutableListOf<LogRecord>()
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) {
            records += record
        }
        override fun flush() = Unit
        override fun close() = Unit
    }

    init {
        // At WARNING, warn and error pass while debug and info are dropped.
        logger.level = Level.WARNING
        logger.addHandler(handler)
    }

    @After
    fun tearDown() {
        logger.removeHandler(handler)
    }

    @Test
    fun theTagsLoggerLevelGatesMessagesAndLazyMessagesAreNotBuilt() {
        Log.sqoolLogImplementation = DefaultImplementation()

        Log.w(tag, "warned")
        Log.d(tag, "dropped")
        Log.log(Log.DEBUG, tag) { throw AssertionError("a dropped message must not be built") }
        Log.e(tag, "failed", IllegalStateException("boom"))

        assertEquals(listOf("warned", "failed"), records.map { it.message })
        // Error maps to SEVERE and keeps its throwable.
        assertEquals(Level.SEVERE, records[1].level)
        assertTrue(records[1].thrown is IllegalStateException)
        assertTrue(Log.isLevelEnabled(Log.ERROR, tag))
        assertFalse(Log.isLevelEnabled(Log.INFO, tag))
    }

    @Test
    fun aCurrentLevelDropsLowerLevelsBeforeTheMessageIsBuilt() {
        val built = mutableListOf<Int>()
        for (level in listOf(Log.DEBUG, Log.INFO, Log.ERROR)) {
            // INFO is the gate here: the DEBUG message is never built, while INFO and ERROR are.
            Log.log(Log.INFO, tag, level) { built += level; "at $level" }
        }
        assertEquals(listOf(Log.INFO, Log.ERROR), built)
    }
}
