package com.selbenor.devicemanager.j2v8.library

import com.selbenor.devicemanager.api.LogsService
import com.selbenor.devicemanager.facts.DeviceFact
import com.selbenor.devicemanager.facts.DeviceLogs
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.context.RuntimeContext
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Sends the device's facts to the logs service of the current services configuration, in the
 * background; a failed upload is logged, not retried.
 */
class FactsUploader(
    private val configurationServicesObservable: Observable<ConfigurationServices>,
    private val logsServiceObservable: Observable<LogsService>,
    private val executionContext: ExecutionContext,
    private val runtimeContext: RuntimeContext,
) {
    /** [library] is the script library that asked, null for a command. */
    fun uploadFacts(facts: List<DeviceFact<*>>, library: FactsLibraryImpl? = null) {
        val deviceId = executionContext.deviceId
        Single.zip(configurationServicesObservable.firstOrError(), logsServiceObservable.firstOrError()) { services, logs ->
            services.services.logs.endPoint to logs
        }.flatMap { (endPoint, logs) ->
            logs.deviceLog(CONTENT_TYPE, runtimeContext.decypher(API_KEY, CYPHER_KEY), deviceId, DeviceLogs(deviceId, facts))
                .map { response ->
                    if (!response.isSuccessful) throw RuntimeException("$endPoint answered ${response.code()}")
                    endPoint
                }
        }.subscribeOn(Schedulers.io()).subscribe({ endPoint ->
            LOG.info("${facts.size} facts of $deviceId sent to $endPoint${library?.let { " for a script" } ?: ""}")
        }, { e ->
            LOG.log(Level.SEVERE, "facts of $deviceId not sent", e)
        })
    }

    companion object {
        private val LOG = Logger.getLogger(FactsUploader::class.java.name)
        const val CONTENT_TYPE = "application/json"
        // Placeholders for the logs service's key, deciphered as the MQTT password is.
        const val API_KEY = "LOGS_API_KEY_PLACEHOLDER"
        const val CYPHER_KEY = "CYPHER_KEY_PLACEHOLDER"
    }
}
