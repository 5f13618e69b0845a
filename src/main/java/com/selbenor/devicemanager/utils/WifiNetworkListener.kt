/*
 * Turns Wi-Fi platform callbacks into PlatformEvent types by comparing the current state with what
 * was last seen. notifyChanged compares the privileged network list with the previous snapshot and
 * always replaces that snapshot. scanFinished consumes pending scans counted in the shared
 * WifiListenerLock to decide whether a finished scan reports a change. The lock object is passed
 * in from outside, so its locked flag and scan count decide which events are suppressed here.
 */
package com.selbenor.devicemanager.utils

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.model.PlatformEvent.Type.EMPTY
import com.selbenor.devicemanager.model.PlatformEvent.Type.WIFI_ADD
import com.selbenor.devicemanager.model.PlatformEvent.Type.WIFI_CHANGE
import com.selbenor.devicemanager.model.PlatformEvent.Type.WIFI_REMOVE
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData

import java.util.logging.Level
import java.util.logging.Logger

class WifiNetworkListener(context: Context, private val wifiListenerLock: WifiListenerLock) {

    private var comparator: WifiConfigurationComparator = WifiConfigurationComparator()
    private var wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var oldNetworkList: List<WifiConfiguration> = wifiManager.getPrivilegedNetworks().toList()
    private var lastUnscanTimestamp = 0L
    private var scanResults: Set<ScanResultSummary> = emptySet()

    /**
     * A drop in network count gives WIFI_REMOVE and a rise gives WIFI_ADD; for example, going from
     * 3 networks to 2 gives WIFI_REMOVE. With equal counts, WIFI_CHANGE is returned only if a
     * network with this SSID exists in both lists and the comparator finds a difference. While
     * locked, the result is EMPTY, but the snapshot is still refreshed, so changes made during the
     * lock are never reported afterwards.
     */
    fun notifyChanged(ssid: String): PlatformEvent.Type {
        val configuredNetworks = wifiManager.getPrivilegedNetworks()
        var type = EMPTY
        when {
            wifiListenerLock.locked -> {
                //DO NOTHING
            }
            configuredNetworks.size < oldNetworkList.size -> type = WIFI_REMOVE
            configuredNetworks.size > oldNetworkList.size -> type = WIFI_ADD
            else -> {
                    val oldNetwork = oldNetworkList.firstOrNull { ssid == it.SSID }
                    val controlNetwork = configuredNetworks.firstOrNull { ssid == it.SSID }
                    if (oldNetwork != null && controlNetwork != null) {
                         if (comparator.compare(controlNetwork, oldNetwork) != 0) {
                            type = WIFI_CHANGE
                        }
                    }
                }
        }

        oldNetworkList = configuredNetworks.toList()
        return type
    }

    fun scanFinished(): PlatformEvent {
        // Each finished scan consumes at most one pending requested scan and stamps the time it
        // did so.
        val unScan = wifiListenerLock.unScan()
        if (unScan) {
            lastUnscanTimestamp = System.currentTimeMillis()
        }

        scanResults = wifiManager.scanResults
            .map { ScanResultSummary(it) }
            .toSet()

        // A pending requested scan, or one within 8 s of it, reports no change
        val skipUpdate = when {
            unScan -> true
            // For example, a scan that finishes 5000 ms after the last consumed scan is skipped,
            // while one at 9000 ms reports WIFI_CHANGE. lastUnscanTimestamp starts at 0, so before
            // any scan is consumed the time check never skips.
            System.currentTimeMillis() - lastUnscanTimestamp < 8000L -> true
            else -> false
        }

        if (LOG.isLoggable(Level.FINE)) {
            // Built only when FINE is enabled. logp records the class and caller taken from
            // LogData instead of letting the logger infer them.
            val logData: LogData = Log.getLogData(3)
            LOG.logp(
                Level.FINE,
                logData.className,
                logData.toString(),
                "javascript scan $unScan skip $skipUpdate",
                null as Throwable?
            )
        }

        val type = if (skipUpdate) {
            EMPTY
        } else {
            WIFI_CHANGE
        }
        return PlatformEvent(
            type
        )
    }

    companion object {
        val LOG: Logger = Logger.getLogger(WifiNetworkListener::class.java.name)
    }
}
