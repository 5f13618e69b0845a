/*
 * Runs an external command as a child process and gathers its exit code, standard output and
 * standard error into a ShellCommandResult. The array form does all the work: the string form
 * splits on whitespace and delegates to it, and each Single form defers either call to the io
 * scheduler. Both streams are drained on two threads, which are joined before the result is built.
 * A failure to start or read is logged and returned as exit code -1 rather than thrown.
 */
package com.fennevik.common.utils

import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.concurrent.thread

private val LOG = Logger.getLogger("ShellUtils")

fun Array<String>.runCommand(
    workingDir: File = File("."),
    timeoutAmount: Long = 60,
    timeoutUnit: TimeUnit = TimeUnit.SECONDS,
    isApi24: Boolean = false
): ShellCommandResult {
    return try {
        val processBuilder = ProcessBuilder(*this)
            .directory(workingDir)
        if (!isApi24) {
            processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE)
            processBuilder.redirectError(ProcessBuilder.Redirect.PIPE)
        }
        val process = processBuilder.start()
        // Both outputs are read while the process runs, so a full pipe cannot stall it.
        var out: String? = null
        var err: String? = null
        val readers = listOf(
            thread { out = process.inputStream.bufferedReader().readText() },
            thread { err = process.errorStream.bufferedReader().readText() }
        )
        // With isApi24 set, timeoutAmount and timeoutUnit are ignored, and the call blocks until
        // the process exits on its own.
        if (!isApi24) {
            // A process still running at the timeout is ended.
            if (!process.waitFor(timeoutAmount, timeoutUnit)) {
                // Waiting after the kill lets exitValue below return instead of throwing for a
                // live process, and ends the streams so the reader threads can finish.
                process.destroyForcibly().waitFor()
            }
        } else {
            process.waitFor()
        }
        // Joining makes out and err complete and visible here; each reader returns only once the
        // process closes its stream.
        readers.forEach { it.join() }
        ShellCommandResult(process.exitValue(), out, err)
    } catch (e: IOException) {
        if (LOG.isLoggable(Level.SEVERE)) {
            val logData: LogData = Log.getLogData(3)
            LOG.logp(
                Level.SEVERE,
                logData.className,
                logData.toString(),
                "Error while executing shell command ${joinToString(" ")}",
                e
            )
        }
        // Callers get exit code -1, null output and the exception text in place of the error
        // stream.
        ShellCommandResult(-1, null, e.toString())
    }
}

fun String.runCommand(
    workingDir: File = File("."),
    isApi24: Boolean = false,
    timeoutAmount: Long = 60,
    timeoutUnit: TimeUnit = TimeUnit.SECONDS
): ShellCommandResult =
    split("\\s".toRegex()).toTypedArray().runCommand(workingDir, timeoutAmount, timeoutUnit, isApi24)

/**
 * Nothing runs until subscription, and each subscription runs the command again on an io thread.
 */
fun String.runCommandSingle(
    workingDir: File = File("."),
    isApi24: Boolean = false,
    timeoutAmount: Long = 60,
    timeoutUnit: TimeUnit = TimeUnit.SECONDS
): Single<ShellCommandResult> =
    Single
        .fromCallable { runCommand(workingDir, isApi24, timeoutAmount, timeoutUnit) }
        .subscribeOn(Schedulers.io())

fun Array<String>.runCommandSingle(
    workingDir: File = File("."),
    isApi24: Boolean = false,
    timeoutAmount: Long = 60,
    timeoutUnit: TimeUnit = TimeUnit.SECONDS
): Single<ShellCommandResult> =
    Single
        .fromCallable { runCommand(workingDir, timeoutAmount, timeoutUnit, isApi24) }
        .subscribeOn(Schedulers.io())
