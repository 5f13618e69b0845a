package com.selbenor.devicemanager.j2v8.library

import android.content.Context
import com.google.gson.Gson
import com.selbenor.devicemanager.model.Wifi
import com.selbenor.devicemanager.utils.WifiListenerLock
import com.selbenor.devicemanager.utils.addOrUpdateNetwork
import com.selbenor.devicemanager.utils.clearProxyConfig
import com.selbenor.devicemanager.utils.getProxy
import com.selbenor.devicemanager.utils.getProxyInfo
import com.selbenor.devicemanager.utils.getWifiManager
import com.fennevik.common.utils.tryOrNull
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.jsonString
import com.fennevik.scriptrunner.libraries.BaseLibraryImpl
import com.fennevik.scriptrunner.register
import com.eclipsesource.v8.V8Object
import java.util.logging.Logger
// The SDK the build compiles against shows WifiConfiguration's own hidden getter, which hides this one.
import com.selbenor.devicemanager.j2v8.library.networkSelectionStatus as selectionStatus

/**
 * Gives scripts a global "wifi" object: the scan results, the configured networks (with their
 * selection status and proxy), the current connection, adding or updating a network and clearing
 * a proxy. Changes made by a script hold the wifi listener lock, so they raise no wifi events.
 */
class WifiSystemImpl(
    executor: InternalScriptExecutor,
    context: Context,
    wifiListenerLock: WifiListenerLock
) : BaseLibraryImpl(executor) {

    companion object {
        val LOG: Logger = Logger.getLogger(WifiSystemImpl::class.java.name)
    }

    init {
        val wifi = V8Object(runtime)
        runtime.add("wifi", wifi)
        runtime.registerResource(wifi)
        val wifiManager = context.getWifiManager()

        wifi.register("scanResults") { _, _ ->
            wifiManager.scanResults.orEmpty().map { it.v8Object(runtime) }.v8Array(runtime)
        }
        wifi.register("configuredNetworks") { _, _ ->
            wifiManager.configuredNetworks.orEmpty().map { network ->
                network.v8Object(runtime).apply {
                    add("selection", network.selectionStatus.v8Object(runtime))
                    add("proxy", getProxy(tryOrNull { network.getProxyInfo() }).v8Object(runtime))
                }
            }.v8Array(runtime)
        }
        wifi.register("connectionInfo") { _, _ ->
            wifiManager.connectionInfo?.v8Object(runtime)
        }
        wifi.register("addOrUpdate") { _, args ->
            if (args.length() < 1)
                throw IllegalArgumentException("Need a network")
            val network = Gson().fromJson(args.getObject(0).jsonString, Wifi::class.java)
            wifiListenerLock.lock()
            try {
                context.addOrUpdateNetwork(network, args.length() > 1 && args.getBoolean(1))
            } finally {
                wifiListenerLock.unlock()
            }
        }
        wifi.register("clearProxy") { _, args ->
            context.clearProxyConfig(if (args.length() > 0) args.getString(0) else null)
        }
    }
}
