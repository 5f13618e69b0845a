/*
 * Checks that runCommand drains a 300 000-byte output and ends a command that outlives its
 * timeout, each well within ten seconds.
 */
package com.fennevik.common.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class ShellUtilsTest {

    /**
     * Elapsed wall time, truncated to whole seconds.
     */
    private fun seconds(block: () -> Unit): Long = System.nanoTime().also { block() }.let { TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - it) }

    @Test
    fun aLongOutputIsReadWhileTheCommandRunsAndACommandPastItsTimeoutIsEnded() {
        assertTrue(seconds {
            // The output exceeds a pipe buffer, so it has to be read while the command runs.
            val long = arrayOf("sh", "-c", "head -c 300000 /dev/zero | tr '\\0' a").runCommand(timeoutAmount = 20)
            assertEquals(listOf(0, 300000), listOf(long.exitCode, long.out!!.length))
        } < 10)
        assertTrue(seconds { assertTrue(arrayOf("sleep", "30").runCommand(timeoutAmount = 1).exitCode != 0) } < 10)
    }
}
