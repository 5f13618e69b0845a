/*
 * Keeps only a Wi-Fi scan result's SSID and BSSID, compared by value.
 */
package com.selbenor.devicemanager.utils

import android.net.wifi.ScanResult

data class ScanResultSummary(val ssid: String, val bssid: String) {
    constructor(result: ScanResult) : this(result.SSID, result.BSSID)
}
