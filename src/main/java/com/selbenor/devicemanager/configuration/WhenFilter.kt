package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.annoy.DnsConfig
import com.selbenor.devicemanager.j2v8.whenScriptContext
import com.selbenor.devicemanager.model.JarPayloadItem
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutorFactory
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import java.util.logging.Level
import java.util.logging.Logger

class WhenFilter(
    private val context: ExecutionContext,
    private val scriptExecutorFactory: ScriptExecutorFactory,
    private val annoyUserManager: AnnoyUserManager
) :
    ObservableTransformer<Map<String, JarPayloadItem>, Map<String, JarPayloadItem>> {

    /**
     * switchMapSingle drops an unfinished filtering pass as soon as a newer map arrives, so only
     * the latest map's result is emitted.
     */
    override fun apply(upstream: Observable<Map<String, JarPayloadItem>>): ObservableSource<Map<String, JarPayloadItem>> =
        upstream.switchMapSingle { units ->
            if (LOG.isLoggable(Level.FINE)) {
                val logData: LogData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE, logData.className, logData.toString(),
                    "Filtering out configuration units not to process. Starting with ${units.size}...",
                    null as Throwable?
                )
            }
            return@switchMapSingle Observable.fromIterable(units.entries)
                .flatMapSingle { (key, value) ->
                    value.name = key
                    // Only a missing condition or the exact text "true" skips the script. Any
                    // other text, even "TRUE", is evaluated.
                    val result = if (value.`when` == null || value.`when` == "true") {
                        Single.just(true)
                    } else {

                        val payloadExecutionContext = value.whenScriptContext(context)
                        // This runs before the script, and for every unit whose condition needs
                        // evaluating.
                        sendDnsConfig(payloadExecutionContext)

                        // Only a result that is Boolean true keeps the unit. An error from the
                        // script fails the whole map.
                        scriptExecutorFactory.create(payloadExecutionContext).perform().map { it.result == true }
                    }

                    result.map { Pair(value, it) }
                }
                .filter { it.second }
                .map { it.first }
                .toMap { it.name!! }
                .doOnSuccess {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData: LogData = Log.getLogData(3)
                        LOG.logp(
                            Level.FINE, logData.className, logData.toString(),
                            "Ending with ${it.size}.",
                            null as Throwable?
                        )
                    }
                }
        }

    private fun sendDnsConfig(payloadExecutionContext: ScriptContext) {
        if (payloadExecutionContext.options != null) {
            try {
                val dnsConfig = Gson().fromJson(payloadExecutionContext.options.toString(), DnsConfig::class.java)

                // Gson may return null, so that case is skipped instead of starting the VPN.
                if(dnsConfig != null) {
                    annoyUserManager.startVpn(dnsConfig)
                }
            } catch (e: Exception) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(
                        Level.SEVERE, logData.className, logData.toString(),
                        "data is not a dns config",
                        null as Throwable?
                    )
                }
            }
        }
    }

    companion object {
        private val LOG = Logger.getLogger(WhenFilter::class.java.name)
    }
}
