/*
 * Runs a launcher-shortcut script step. perform parses the script's "applications" option from
 * JSON into shortcut entries, asks the launcher utilities whether a rearrangement is needed, and
 * rearranges only if so. The outcome is written into a ScriptExecutionResult built from the script
 * context and emitted as an RxJava Single produced by a coroutine. Unparseable options yield the
 * untouched result rather than an error. Errors thrown inside the coroutine are logged and flag
 * the result as an exception before they propagate.
 */
package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.selbenor.devicemanager.shortcuts.ShortcutInfo
import com.selbenor.devicemanager.utils.LauncherUtils
import com.fennevik.common.log.Log
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.fennevik.scriptrunner.ScriptExecutor
import io.reactivex.Single
import kotlinx.coroutines.rx2.rxSingle
import org.threeten.bp.Instant
import java.util.logging.Level
import java.util.logging.Logger

/***
 * An implementation of ScriptExecutor to handle the shortcuts of the launcher.
 * */
class LauncherShortcutsExecutor(
    private val scriptContext: ScriptContext,
    private val gson: Gson,
    private val launcherUtils: LauncherUtils
) : ScriptExecutor {
    companion object{
        val LOG: Logger = Logger.getLogger(LauncherShortcutsExecutor::class.java.name)
    }

    override fun perform(): Single<ScriptExecutionResult> {
        val result = ScriptExecutionResult(scriptContext)

        // If parsing fails, the result is returned with no check, perform or end time set.
        return rxSingle {
            parseOptions()?.let{ options ->
                val checkResult = check(options)
                result.checkResult = checkResult

                val performResult =
                    if (checkResult)
                        // This is the private overload taking options, not a recursive call to the
                        // public perform.
                        perform(options)
                    else
                        false

                result.performResult = performResult
                result.result = performResult
                result.endTime = Instant.now()

                result
            } ?: result
        }.doOnError {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while running LauncherShortcutsExecutor: $it", null as Throwable?)
            }
            // The error still reaches subscribers; this only marks the shared result object.
            result.exceptionResult = true
        }
    }

    /** Parse the JSON input for this script. */
    private fun parseOptions(): List<ShortcutInfo>? = Result.runCatching {
        // A missing key or a JSON null makes fromJson return null, so toList throws and the
        // failure path below yields null.
        gson.fromJson(scriptContext.options?.get("applications"), Array<ShortcutInfo>::class.java).toList()
    }.onFailure{
        if (LOG.isLoggable(Level.SEVERE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Malformed options for config ${scriptContext.name}: $it", null as Throwable?)
        }
    }.getOrNull()

    private suspend fun check(
        options: List<ShortcutInfo>
    ) : Boolean {
        return launcherUtils.checkIfRearrangeShortcutsNeeded(options).also{
            if (LOG.isLoggable(Level.INFO)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.INFO, logData.className, logData.toString(), "LauncherShortcutsExecutor setting check valueChanged=$it...", null as Throwable?)
            }
        }
    }

    private suspend fun perform(
        options: List<ShortcutInfo>
    ) : Boolean {
        if (LOG.isLoggable(Level.INFO)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.INFO, logData.className, logData.toString(), "LauncherShortcutsExecutor perform called : rearranging Shortcuts", null as Throwable?)
        }

        launcherUtils.rearrangeShortcuts(options)
        // Always reports success; any failure surfaces as an exception instead.
        return true
    }

    override fun clean() {
    }
}
