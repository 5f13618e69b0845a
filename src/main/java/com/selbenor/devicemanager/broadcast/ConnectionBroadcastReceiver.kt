/*
 * Turns connectivity broadcasts into PlatformEvent emissions on the observer inherited from
 * BaseBroadcastReceiver, which has already done its boot or shutdown handling and started the
 * service before manageBroadcast runs. If the injected runtime context is an AndroidRuntimeContext
 * that answers ping, a CONNECTED or DISCONNECTED event from its connection state is emitted and
 * the action is ignored. Otherwise the action decides: scan results go through
 * wifiNetworkListener.scanFinished, configured-network changes go through networkChanged, and
 * supplicant connection changes emit WIFI_CHANGE only when connected.
 */
package com.selbenor.devicemanager.broadcast

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiConfiguration
import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.utils.WifiNetworkListener
import com.fennevik.common.android.AndroidRuntimeContext
import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.log.Log
import java.util.logging.Level
import java.util.logging.Logger
import org.koin.core.component.inject

open class ConnectionBroadcastReceiver: BaseBroadcastReceiver() {

    val runtimeContext: RuntimeContext by inject()

    val wifiNetworkListener: WifiNetworkListener by inject()

    override fun manageBroadcast(context: Context?, intent: Intent?) {
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(),
                "Connection event received ${intent?.action}", null as Throwable?)
        }

        // When the runtime context answers the ping, the connection status comes from the runtime context.
        (runtimeContext as? AndroidRuntimeContext)?.takeIf {
            // A failed ping, or a runtime context of another type, makes the chain yield null, so
            // control falls through to the action-based handling below.
            it.ping()
        }?.let {
            val type = if (runtimeContext.connection.isConnected) {
                PlatformEvent.Type.CONNECTED
            } else {
                PlatformEvent.Type.DISCONNECTED
            }

            // The event carries the intent so observers can read its action and extras.
            platformEventObserver.onNext(PlatformEvent(type, intent))
            // Returning here keeps the action-based branch from emitting a second event, so this
            // path sends exactly one event per broadcast.
            return
        }

        // Otherwise the notified event depends on the broadcast action.
        when(intent?.action) {
            SCAN_RESULTS -> {
                platformEventObserver.onNext(wifiNetworkListener.scanFinished())
            }
            NETWORKS_CHANGE -> {
                // The non-null assertion holds because the action matched a non-null constant,
                // which needs a non-null intent.
                networkChanged(intent!!)
            }
            CONNECTION_CHANGE -> {
                // Manage the connection when the connection change broadcast is received.
                val connected = intent?.getBooleanExtra("connected", false) ?: false

                if(connected) {
                    val platformEvent = PlatformEvent(PlatformEvent.Type.WIFI_CHANGE)
                    platformEventObserver.onNext(platformEvent)
                }
            }

            else -> {
                // Nothing to do.
            }
        }
    }

    private fun networkChanged(intent: Intent) {
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Wifi event", null as Throwable?)
        }

        // This flag is read only for the log line below and does not change which event is
        // emitted.
        val networkChanges: Boolean = intent.getBooleanExtra("multipleChanges", false)
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(),
                "Multiple changes $networkChanges ", null as Throwable?)
        }

        if (intent.hasExtra("wifiConfiguration")) {
            // A present key whose value is not a WifiConfiguration gives null here.
            val configuration: WifiConfiguration? =
                intent.getParcelableExtra<WifiConfiguration>("wifiConfiguration")
            // eventType is null when the parcelable is null. Null passes the EMPTY check but is
            // dropped by the let below, so neither null nor EMPTY emits an event.
            val eventType: PlatformEvent.Type? = configuration?.let { wifiNetworkListener.notifyChanged(it.SSID) }
            if (eventType !== PlatformEvent.Type.EMPTY) {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(),
                        "Wifi event type: " + eventType, null as Throwable?)
                }
                eventType?.let {
                    val platformEvent = PlatformEvent(eventType, intent)
                    platformEventObserver.onNext(platformEvent)
                }
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(), "Empty wifi event", null as Throwable?)
                }
            }
        } else {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(),
                    "Intent has no wifi configuration", null as Throwable?)
            }
        }
    }

    companion object {

        /**
         * Class logger
         */
        val LOG: Logger = Logger.getLogger(ConnectionBroadcastReceiver::class.java.name)

        /**
         * These strings are compared with intent.action in manageBroadcast, and an action matching
         * none of them emits nothing.
         */
        const val SCAN_RESULTS = "android.net.wifi.SCAN_RESULTS"

        const val CONNECTION_CHANGE = "android.net.wifi.supplicant.CONNECTION_CHANGE"

        const val NETWORKS_CHANGE = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE"
    }

}
