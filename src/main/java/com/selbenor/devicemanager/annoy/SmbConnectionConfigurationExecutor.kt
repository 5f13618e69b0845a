/*
 * Forwards an SMB connection configuration taken from script options. The options JSON is parsed
 * into SmbConnection, passed through a check that always accepts, serialized again with Gson and
 * handed to sendSmbConnectionIntent. Parsing and checking run as soon as perform() is called; only
 * sending the intent is deferred into an rxSingle that runs on subscription. The shared
 * ScriptExecutionResult is completed in map, or flagged in doOnError when sending throws.
 */
package com.selbenor.devicemanager.annoy

import android.content.Context
import com.google.gson.Gson
import com.selbenor.devicemanager.utils.sendSmbConnectionIntent
import com.fennevik.common.log.Log
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.fennevik.scriptrunner.ScriptExecutor
import io.reactivex.Single
import kotlinx.coroutines.rx2.rxSingle
import org.threeten.bp.Instant
import java.util.logging.Level
import java.util.logging.Logger

class SmbConnectionConfigurationExecutor(
  private val scriptContext: ScriptContext,
  private val context: Context,
  private val gson: Gson
) : ScriptExecutor {

  /**
   * Mutable nullable fields let Gson fill any subset of uri, user and password, and missing keys
   * stay null.
   */
  data class SmbConnection(
    var uri: String?,
    var user: String?,
    var password: String?
  )

  private fun parseOptions(): SmbConnection? =
    runCatching {
      /**
       * The declared non-null type makes a null result from Gson throw at this assignment, and
       * runCatching turns that into a null return.
       */
      val args: SmbConnection = gson.fromJson(scriptContext.options, SmbConnection::class.java)
      //check non null
      args.uri
      args.user
      args.password
      args
    }.onFailure { t ->
      if (LOG.isLoggable(Level.SEVERE)) {
        val logData = Log.getLogData(3)
        LOG.logp(Level.SEVERE, logData.className, logData.toString(),
          "Malformed options for config ${scriptContext.name}: $t", null as Throwable?)
      }
    }.getOrNull()

  private fun check(options: SmbConnection): Boolean {
    return true
  }

  private suspend fun perform(options: SmbConnection): Boolean {
    context.sendSmbConnectionIntent(gson.toJson(options))
    if (LOG.isLoggable(Level.INFO)) {
      val logData = Log.getLogData(3)
      LOG.logp(Level.INFO, logData.className, logData.toString(), "sendSmbConnectionIntent perform", null as Throwable?)
    }
    return true
  }

  override fun perform(): Single<ScriptExecutionResult> {
    val result = ScriptExecutionResult(scriptContext)
    // Malformed options give an already completed Single holding the bare result.
    val options = parseOptions() ?: return Single.just(result)
    val checkResult = check(options)
    result.checkResult = checkResult
    // A false check short-circuits to Single.just(false), so no intent is sent, but map still
    // stamps the result.
    return (if (!checkResult) Single.just(false) else rxSingle {
      perform(options)
    })
      .map { res ->
        result.performResult = res
        result.result = res
        result.endTime = Instant.now()
        result
      }
      .doOnError { e ->
        if (LOG.isLoggable(Level.SEVERE)) {
          val logData = Log.getLogData(3)
          LOG.logp(Level.SEVERE, logData.className, logData.toString(),
            "Error while performing clear_storage: $e", null as Throwable?)
        }
        result.exceptionResult = true
      }
  }

  override fun clean() {
  }

  companion object {
    val LOG: Logger = Logger.getLogger(SmbConnectionConfigurationExecutor::class.java.name)
  }

}
