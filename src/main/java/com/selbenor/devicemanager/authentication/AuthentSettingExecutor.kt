/*
 * Applies an authentication setting delivered as script options: the JSON options are parsed,
 * compared with the stored setting, and saved to the local repository and mirrored into device
 * facts only when they differ. perform wraps these steps in an Rx Single through rxSingle, so the
 * suspending repository calls run inside it. One ScriptExecutionResult collects the check outcome,
 * the perform outcome and the end time. When the options cannot be parsed, it is returned without
 * any of those fields set.
 */
package com.selbenor.devicemanager.authentication

import com.google.gson.Gson
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.AuthenticationOptions
import com.selbenor.devicemanager.facts.DeviceFacts
import com.fennevik.common.log.Log
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.fennevik.scriptrunner.ScriptExecutor
import io.reactivex.Single
import kotlinx.coroutines.rx2.rxSingle
import org.threeten.bp.Instant
import java.util.logging.Level
import java.util.logging.Logger

class AuthentSettingExecutor(
    private val scriptContext: ScriptContext,
    private val gson: Gson,
    private val authenticationLocalRepository: AuthenticationLocalRepository,
    private val facts: DeviceFacts
) : ScriptExecutor {

    companion object {
        val LOG: Logger = Logger.getLogger(AuthentSettingExecutor::class.java.name)
    }

    /**
     * Errors thrown inside rxSingle reach doOnError, which flags the result but does not swallow
     * the error, so subscribers still receive it.
     */
    override fun perform(): Single<ScriptExecutionResult> {
        val result = ScriptExecutionResult(scriptContext)
        return rxSingle {
            val options = parseOptions() ?: return@rxSingle result
            val checkResult = check(options)
            result.checkResult = checkResult
            // An unchanged setting skips saving, so performResult and result both end up false
            // even though nothing failed.
            val performResult = if (checkResult) perform(options) else false
            result.apply {
                this.performResult = performResult
                this.result = performResult
                endTime = Instant.now()
            }
        }.doOnError {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.SEVERE, logData.className, logData.toString(),
                    "Error while saving authentication setting: $it", null as Throwable?
                )
            }
            result.exceptionResult = true
        }
    }

    override fun clean() {
        // Intentionally empty
    }

    /**
     * Returns null on any parse failure, including JSON where Gson left realmName null. Reading
     * that field then throws inside runCatching, which turns the exception into a log entry and a
     * null result.
     */
    private fun parseOptions(): AuthenticationOptions? {
        return runCatching {
            gson.fromJson(
                scriptContext.options,
                AuthenticationOptions::class.java
            ).also {
                // Fails when the realm name is missing
                it.realmName.isBlank()
            }
        }.onFailure {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.SEVERE, logData.className, logData.toString(),
                    "Malformed options for config ${scriptContext.name}: $it", null as Throwable?
                )
            }
        }.getOrNull()
    }

    private suspend fun check(options: AuthenticationOptions):Boolean {
        val currentSetting = authenticationLocalRepository.getAuthentSetting()
        // Uses the equals of AuthenticationOptions against what the repository returns, so a
        // stored null makes any parsed options count as changed.
        val valueChanged = currentSetting != options;
        if (LOG.isLoggable(Level.INFO)) {
            val logData = Log.getLogData(3)
            LOG.logp(
                Level.INFO, logData.className, logData.toString(),
                "Authentication setting check valueChanged=${valueChanged}...", null as Throwable?
            )
        }
        return valueChanged
    }

    private suspend fun perform(options: AuthenticationOptions):Boolean {
        authenticationLocalRepository.saveAuthentSetting(options)
        // All fact edits go through one editor and are finished by the commit at the end of the
        // block.
        facts.edit().apply {
            putString("realm_name", options.realmName)
            updateJson("is_shared_device", options.sharedDeviceInfo)
            updateJson("captive_portal", options.captivePortal)
            updateJson("ldap_configuration", options.ldapConfiguration)
            commit()
        }
        if (LOG.isLoggable(Level.INFO)) {
            val logData = Log.getLogData(3)
            LOG.logp(
                Level.INFO, logData.className, logData.toString(),
                "Authentication setting saved...", null as Throwable?
            )
        }
        return true
    }

    /**
     * Stores a present value as JSON under the key and removes the key for null. For example, a
     * null captivePortal deletes any earlier captive_portal fact.
     */
    private fun DeviceFacts.Editor.updateJson(key: String, value: Any?) {
        value?.let {
            putString(key, gson.toJson(it))
        } ?: remove(key)
    }
}
