package com.selbenor.devicemanager.j2v8.library

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.os.Parcel
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.selbenor.devicemanager.model.Proxy
import com.selbenor.devicemanager.model.WifiSecurityType
import com.fennevik.common.log.Log
import java.util.logging.Level

/**
 * Only SSID, signal level and BSSID reach the script; the rest of the scan result is dropped.
 */
fun ScanResult.v8Object(v8: V8) = V8Object(v8).apply {
    add("ssid", SSID)
    add("level", level)
    add("bssid", BSSID)
}

fun WifiInformation.v8Object(v8: V8) = V8Object(v8).apply {
    add("status", networkStatusString)
    add("enabled", isNetworkEnabled)
    add("hasEverConnected", hasEverConnected)
    add("disableCounter", getDisableReasonCounter(networkSelectionDisableReason))
    // The Long timestamps are passed as text, so the script gets the full value rather than a JS
    // number.
    add("disableTime", disableTime.toString())
    add("connectionChoiceTime", connectChoiceTimestamp.toString())
    add("isCandidate", candidate != null)
    add("notRecommmeded", isNotRecommended)
}

fun Proxy.v8Object(v8: V8) = V8Object(v8).apply {
    add("type", type.value)
    add("autoProxyUrl", autoProxyUrl)
    add("proxyHostName", proxyHostName)
    // A missing port is sent as "0", so the script always receives a string.
    add("proxyPort", proxyPort?.toString() ?: "0")
    add("disableProxy", disableProxy)
    add("proxyPassword", proxyPassword)
}

fun WifiInfo.v8Object(v8: V8) = V8Object(v8).apply {
    add("ssid", ssid)
    add("hidden", hiddenSSID)
    add("bssid", bssid)
    add("networkId", networkId)
    add("frequency", frequency)
    add("ipAddress", ipAddress)
    add("linkSpeed", linkSpeed)
    add("macAddress", macAddress)
    add("state", WifiInfo.getDetailedStateOf(supplicantState).toString())
}

val WifiConfiguration.securityType
    get() = when {
        allowedKeyManagement
            .get(WifiConfiguration.KeyMgmt.WPA_PSK) -> WifiSecurityType.WPA.value
        // WEP counts only when the first key slot holds a non-empty value.
        wepKeys.isNotEmpty() && !wepKeys[0].isNullOrEmpty() -> WifiSecurityType.WEP.value
        allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) &&
        allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ->
            WifiSecurityType.EAP_TTLS_PAP.value
        else -> WifiSecurityType.NONE.value
    }

fun WifiConfiguration.v8Object(v8: V8) = V8Object(v8).apply {
    add("ssid", SSID)
    add("bssid", BSSID)
    add("networkId", networkId)
    add("securityType", securityType)
    add("key", preSharedKey)
    add("info", this@v8Object.toString())
}

/**
 * Values are pushed in the collection's iteration order.
 */
fun Collection<V8Value>.v8Array(v8: V8) = V8Array(v8).apply {
    forEach {
        push(it)
    }
}


// Reads the hidden NetworkSelectionStatus through reflection and a parcel copy
val WifiConfiguration.networkSelectionStatus: WifiInformation
    get() {
        return try {
            // A null status turns into an exception here, so the caller gets an empty
            // WifiInformation instead of a crash.
            val info = javaClass.getMethod("getNetworkSelectionStatus").invoke(this)!!
            val parcel = Parcel.obtain().apply {
                info.javaClass.getMethod("writeToParcel", Parcel::class.java).invoke(info, this)
                // Rewind after writing, or readFromParcel would start past the written data.
                setDataPosition(0)
            }
            WifiInformation().apply {
                readFromParcel(parcel)
                // The parcel is freed once read; the fields below come straight from the status
                // object by reflection.
                parcel.recycle()
                candidate = info.javaClass.getMethod("getCandidate").invoke(info) as ScanResult?
                disableTime = info.javaClass.getMethod("getDisableTime").invoke(info)!! as Long
                connectChoiceTimestamp = info.javaClass.getMethod("getConnectChoiceTimestamp").invoke(info)!! as Long
            }
        } catch (e: Exception) {
            val log = WifiSystemImpl.LOG
            if (log.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                log.logp(
                    Level.SEVERE,
                    logData.className,
                    logData.toString(),
                    "Error while reading network selection status for $SSID",
                    e
                )
            }

            // Any reflection or parcel failure falls back to default values rather than
            // propagating.
            WifiInformation()
        }
    }
