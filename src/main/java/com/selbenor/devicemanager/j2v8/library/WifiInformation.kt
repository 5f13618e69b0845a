package com.selbenor.devicemanager.j2v8.library

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.os.Parcel

/**
 * A copy of a network's hidden WifiConfiguration.NetworkSelectionStatus, read back from the parcel
 * the status writes (its selection status, disable reason, one counter per disable reason, disable
 * time and end, BSSID, connect choice and whether the network ever connected). The candidate and
 * the timestamps that the parcel lacks are set by the reader.
 */
class WifiInformation {
    var networkSelectionStatus = 0
    var networkSelectionDisableReason = 0
    private var disableReasonCounters = IntArray(0)
    var disableTime = 0L
    var connectChoiceTimestamp = 0L
    var candidate: ScanResult? = null
    var hasEverConnected = false
    var isNotRecommended = false

    val isNetworkEnabled get() = networkSelectionStatus == 0

    val networkStatusString get() = STATUS_NAMES.getOrElse(networkSelectionStatus) { "NETWORK_SELECTION_UNKNOWN" }

    fun getDisableReasonCounter(reason: Int) = disableReasonCounters.getOrElse(reason) { 0 }

    fun readFromParcel(parcel: Parcel) {
        networkSelectionStatus = parcel.readInt()
        networkSelectionDisableReason = parcel.readInt()
        disableReasonCounters = IntArray(DISABLE_REASONS) { parcel.readInt() }
        disableTime = parcel.readLong()
        parcel.readLong()
        parcel.readString()
        if (parcel.readInt() == 1) {
            parcel.readString()
            parcel.readInt()
        }
        hasEverConnected = parcel.readInt() != 0
    }

    companion object {
        private val STATUS_NAMES = listOf("NETWORK_SELECTION_ENABLED", "NETWORK_SELECTION_TEMPORARY_DISABLED", "NETWORK_SELECTION_PERMANENTLY_DISABLED")

        private val DISABLE_REASONS = try {
            Class.forName(WifiConfiguration::class.java.name + "\$NetworkSelectionStatus").getField("NETWORK_SELECTION_DISABLED_MAX").getInt(null)
        } catch (e: Exception) {
            0
        }
    }
}
