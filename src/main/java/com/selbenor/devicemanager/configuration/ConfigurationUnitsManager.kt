package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.model.TriggerType
import com.selbenor.devicemanager.utils.getResultsDirectory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import com.fennevik.scriptrunner.ScriptExecutionResult
import java.io.FileWriter
import java.util.logging.Level
import java.util.logging.Logger

private val LOG = Logger.getLogger(ConfigurationUnitsManager::class.java.name)

/**
 * Maps a platform event to the trigger type it fires. Event types not listed give null.
 */
val PlatformEvent.Type.trigger: TriggerType?
    get() = when (this) {
        PlatformEvent.Type.BOOT -> TriggerType.BOOT
        PlatformEvent.Type.CONNECTED -> TriggerType.CONNECTIVITY_GAIN
        PlatformEvent.Type.DISCONNECTED -> TriggerType.CONNECTIVITY_LOSS
        PlatformEvent.Type.WIFI_ADD -> TriggerType.WIFI_ADD
        PlatformEvent.Type.WIFI_REMOVE -> TriggerType.WIFI_REMOVE
        PlatformEvent.Type.WIFI_CHANGE -> TriggerType.WIFI_CHANGED
        PlatformEvent.Type.APPLICATION_ADD -> TriggerType.APPLICATION_ADD
        PlatformEvent.Type.APPLICATION_REMOVE -> TriggerType.APPLICATION_REMOVE
        PlatformEvent.Type.APPLICATION_CHANGE -> TriggerType.PACKAGE_CHANGED
        // An update counts as a boot, so boot-triggered units run again after it.
        PlatformEvent.Type.UPDATED -> TriggerType.BOOT
        PlatformEvent.Type.CONFIGURED -> TriggerType.CONFIGURATION
        PlatformEvent.Type.RUN_UNIT -> TriggerType.SCHEDULE
        else -> null
    }

/**
 * Does nothing and returns null when the result has no name. Otherwise writes "<name>.result.json"
 * into the results directory, so "wifi" gives "wifi.result.json".
 */
fun ScriptExecutionResult.persist(
        context: ExecutionContext,
        gson: Gson
) =
        name?.let {
            tryOrNull {
                val file = getResultsDirectory(context).resolve(it + ".result.json")
                // Checked first so the caller lookup in getLogData only runs when FINE is enabled.
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "Writing result to file ${file.absolutePath}",
                        null as Throwable?
                    )
                }
                // Needed when the results directory does not exist yet, or FileWriter would fail.
                file.parentFile?.mkdirs()
                // use closes the writer even if serialization throws.
                FileWriter(file).use { gson.toJson(this, it) }
            }
        }
