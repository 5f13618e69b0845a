/*
 * Emits WifiManager's known scan results at once, then on each scan-results broadcast until
 * disposal.
 */
package com.github.pwittchen.reactivewifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import io.reactivex.Observable

/**
 * Stand-in for ReactiveWifi, which no registry serves: the access points Android's WifiManager
 * knows, then those of each scan it reports.
 */
object ReactiveWifi {
    fun observeWifiAccessPoints(context: Context): Observable<List<ScanResult>> = Observable.create { emitter ->
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = emitter.onNext(wifiManager.scanResults)
        }
        context.registerReceiver(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        emitter.setCancellable { context.unregisterReceiver(receiver) }
        emitter.onNext(wifiManager.scanResults)
        @Suppress("DEPRECATION")
        wifiManager.startScan()
    }
}
