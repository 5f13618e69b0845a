/*
 * Runs a shutdown script step. The JSON options in the script context are parsed into
 * ShutdownParams, passed through a check that always accepts, and then given to the shutdown use
 * case to schedule. All of this runs inside an rxSingle, so nothing happens until the returned
 * Single is subscribed. A single ScriptExecutionResult is filled in step by step and emitted. If
 * an error is thrown, the result is flagged through exceptionResult and the error still reaches
 * the subscriber.
 */
package com.selbenor.devicemanager.annoy

import com.google.gson.Gson
import com.selbenor.devicemanager.authentication.AuthentSettingExecutor
import com.selbenor.devicemanager.broadcast.ShutdownParams
import com.selbenor.devicemanager.domain.ShutdownUseCase
import com.fennevik.common.log.Log
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.fennevik.scriptrunner.ScriptExecutor
import io.reactivex.Single
import kotlinx.coroutines.rx2.rxSingle
import org.threeten.bp.Instant
import java.util.logging.Level
import java.util.logging.Logger

class ShutdownExecutor(
  private val scriptContext: ScriptContext,
  private val gson: Gson,
  private val shutdownUseCase: ShutdownUseCase
): ScriptExecutor {

  /**
   * Returns null instead of throwing when the options cannot be parsed, and logs the failure at
   * SEVERE level.
   */
  private fun parseOptions(): ShutdownParams? =
    runCatching {
      val args = gson.fromJson(scriptContext.options, ShutdownParams::class.java)
      //check non null
      args.isActive
      args
    }.onFailure { t ->
      if (LOG.isLoggable(Level.SEVERE)) {
        val logData = Log.getLogData(3)
        LOG.logp(Level.SEVERE, logData.className, logData.toString(),
          "Malformed options for config ${scriptContext.name}: $t", null as Throwable?)
      }
    }.getOrNull()

  private fun check(options: ShutdownParams): Boolean {
    if (LOG.isLoggable(Level.INFO)) {
      val logData = Log.getLogData(3)
      LOG.logp(Level.INFO, logData.className, logData.toString(), "ShutdownExecutor check", null as Throwable?)
    }
    return true
  }

  private suspend fun perform(options: ShutdownParams): Boolean {
    if (LOG.isLoggable(Level.INFO)) {
      val logData = Log.getLogData(3)
      LOG.logp(Level.INFO, logData.className, logData.toString(),
        "ShutdownExecutor perform : ${gson.toJson( options )} ", null as Throwable?)
    }
    shutdownUseCase.schedule(options)
    return true
  }

  override fun perform(): Single<ScriptExecutionResult> {
    val result = ScriptExecutionResult(scriptContext)
    return rxSingle {
      // With unparsable options the result is emitted with only its script context; check, perform
      // and end time stay unset.
      val options = parseOptions() ?: return@rxSingle result
      val checkResult = check(options)
      result.checkResult = checkResult
      // Because check returns true, perform always runs. A false check would record false without
      // scheduling anything.
      val performResult = if (!checkResult) false else perform(options)
      result.performResult = performResult
      result.result = performResult
      result.endTime = Instant.now()
      result
    }
      .doOnError { e ->
        val log = AuthentSettingExecutor.LOG
        if (log.isLoggable(Level.SEVERE)) {
          val logData = Log.getLogData(3)
          log.logp(Level.SEVERE, logData.className, logData.toString(),
            "Error while saving authentication setting: $e", null as Throwable?)
        }
        // doOnError only observes the error, so it still propagates to the subscriber after this
        // flag is set.
        result.exceptionResult = true
      }
  }

  override fun clean() {
  }

  companion object {
    val LOG: Logger = Logger.getLogger(ShutdownExecutor::class.java.name)
  }
}
