package com.selbenor.devicemanager.network

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ProxyInfo
import android.net.wifi.WifiConfiguration

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selbenor.devicemanager.model.Proxy
import com.selbenor.devicemanager.model.ProxyType
import com.selbenor.devicemanager.utils.isPackageInstalled
import com.selbenor.devicemanager.utils.setProxy
import com.fennevik.common.log.Log

import java.util.logging.Level
import java.util.logging.Logger

/**
 * addProxyAuthentication points the wifi proxy at this loopback address and port, so traffic goes
 * to a listener on the device itself.
 */
const val SQP_HOST = "127.0.0.1"
const val SQP_PORT = 9008
const val SQP_PACKAGE = "com.fennevik.devicemanager.proxy"
private const val SQP_BROADCAST = "com.fennevik.sqoolproxy.RECONFIGURE"
private const val SQP_RECEIVER = "com.fennevik.sqoolproxy.ProxyLauncher"
private const val SQP_EXTRA_USE_PROXY = "com.fennevik.sqoolproxy.EXTRA_USE_PROXY"
private const val SQP_EXTRA_PROXY = "com.fennevik.sqoolproxy.EXTRA_PROXY"
private const val SQP_EXTRA_USERNAME = "com.fennevik.sqoolproxy.EXTRA_USERNAME"
private const val SQP_EXTRA_PWD = "com.fennevik.sqoolproxy.EXTRA_PASSWORD"

private val LOG = Logger.getLogger("ProxyAuthentication")

/**
 * Redirects the wifi connection through the local SqoolProxy, which is given
 * the proxy host and credentials.
 */
fun addProxyAuthentication(context: Context, proxy: Proxy, wifiConf: WifiConfiguration) {
    // Configure SqoolProxy locally to use the proxy that is set on the wifi; without it, the wifi
    // is not sent to a local port where nothing listens.
    if (!configureSqoolProxy(context, proxy)) return

    // Hosts that bypass the local proxy
    val exclusions = proxy.exclusionList()

    // Configure the wifi to redirect all traffic through local SqoolProxy
    wifiConf.setProxy("STATIC", ProxyInfo.buildDirectProxy(SQP_HOST, SQP_PORT, exclusions))
}

/**
 * True only for a manual proxy that has a host, a port, a user and a password; a blank user or
 * password counts as missing.
 */
fun Proxy.isAuthenticated(): Boolean =
    type == ProxyType.MANUAL && !proxyHostName.isNullOrBlank() && proxyPort != null
            && !proxyUser.isNullOrBlank() && !proxyPassword.isNullOrBlank()

/**
 * The hosts that bypass the proxy, listed with commas, with or without spaces after them.
 */
fun Proxy.exclusionList(): List<String> = disableProxy?.split(Regex(",\\s*")) ?: emptyList()

fun configureSqoolProxy(context: Context, proxy: Proxy): Boolean {
    // When the proxy package is missing, the error is logged and reported to Crashlytics, no
    // broadcast is sent and false is returned.
    if (!isPackageInstalled(context, SQP_PACKAGE)) {
        val e = Exception("SqoolProxy not installed")
        if (LOG.isLoggable(Level.SEVERE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.SEVERE, logData.className, logData.toString(), e.message ?: "", e)
        }
        FirebaseCrashlytics.getInstance().recordException(e)
        return false
    }

    val intent = Intent(SQP_BROADCAST).apply {
        putExtra(SQP_EXTRA_USE_PROXY, true)
        putExtra(SQP_EXTRA_PROXY, "${proxy.proxyHostName}:${proxy.proxyPort}")
        putExtra(SQP_EXTRA_USERNAME, proxy.proxyUser)
        putExtra(SQP_EXTRA_PWD, proxy.proxyPassword)
        // The explicit component means only this receiver in this package gets the credentials.
        component = ComponentName(SQP_PACKAGE, SQP_RECEIVER)
    }
    context.sendBroadcast(intent)
    return true
}
