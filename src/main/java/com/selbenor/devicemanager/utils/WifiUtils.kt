/*
 * Builds and saves Wi-Fi network configurations from a Wifi model, then enables or reassociates
 * them through WifiManager. addOrUpdateNetwork first reuses or removes a saved network with the
 * same quoted SSID, then fills in the security settings through one of the per-type helpers and
 * the proxy settings through reflective access to hidden platform methods. Every save goes through
 * addOrUpdate, which also decides whether to reassociate, wait for the supplicant or enable the
 * network. The same file reads proxy settings back into a Proxy model so clearProxyConfig can find
 * and strip them.
 */
package com.selbenor.devicemanager.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.NetworkInfo
import android.net.ProxyInfo
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.SystemClock
import com.selbenor.devicemanager.model.Options
import com.selbenor.devicemanager.model.Proxy
import com.selbenor.devicemanager.model.ProxyType
import com.selbenor.devicemanager.model.Wifi
import com.selbenor.devicemanager.model.WifiSecurityType
import com.selbenor.devicemanager.network.addProxyAuthentication
import com.selbenor.devicemanager.network.exclusionList
import com.selbenor.devicemanager.network.isAuthenticated
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import com.fennevik.sqool.hiddenandroidmethods.WifiConfigurationHidden
import java.lang.reflect.InvocationTargetException
import java.util.logging.Level
import java.util.logging.Logger

private val LOG = Logger.getLogger("WifiUtils")

// Type of the hidden IpConfiguration.proxySettings field
private val proxySettingsClass = tryOrNull {
    Class.forName("android.net.IpConfiguration").getField("proxySettings").type
}
// Values of the hidden proxy settings enum, by name
private val proxySettingsValues = if (proxySettingsClass != null) tryOrNull {
    mapOf("NONE" to "NONE", "STATIC" to "STATIC", "UNASSIGNED" to "UNASSIGNED", "PAC" to "PAC")
        .mapValues { (_, value) -> Enum::class.java.getDeclaredMethod("valueOf", Class::class.java, String::class.java).invoke(null, getProxySettingsClass(), value)!! }
} else null

/**
 * Returns the result of addOrUpdate, or false when any step throws, including the !! on login or
 * password for EAP_TTLS_PAP. Pass dontConnect to save and enable the network without switching to
 * it.
 */
fun Context.addOrUpdateNetwork(inputConf: Wifi, dontConnect: Boolean = false): Boolean {
    return try {
        val mWifiManager = getWifiManager()
        // Gives back the saved configuration when it can be kept, so its networkId makes
        // addOrUpdate update the network instead of adding a second copy.
        val conf = recycleWifiConfiguration(mWifiManager, inputConf)
        conf.SSID = inputConf.prepareSsid()
        conf.status = WifiConfiguration.Status.ENABLED
        conf.hiddenSSID = inputConf.hidden ?: false

        // MAC randomization is switched off for every network this method writes, both new and
        // reused.
        WifiConfigurationHidden.setMacRandomizationEnabled(conf, false)

        when (inputConf.securityType) {
            WifiSecurityType.WEP -> wepConf(conf, inputConf)
            WifiSecurityType.WPA -> wpaConf(conf, inputConf)
            WifiSecurityType.EAP_TTLS_PAP -> wpaTTLSPapConf(conf, inputConf.login!!, inputConf.password!!)
            else -> openConf(conf)
        }

        // Proxy 설정
        when (inputConf.proxy.type) {
            ProxyType.AUTO -> {
                conf.setProxy("PAC",
                    ProxyInfo.buildPacProxy(android.net.Uri.parse(inputConf.proxy.autoProxyUrl)))
            }
            ProxyType.MANUAL -> {
                if (inputConf.proxy.isAuthenticated()) {
                    addProxyAuthentication(this, inputConf.proxy, conf)
                } else {
                    conf.setProxy("STATIC",
                        ProxyInfo.buildDirectProxy(inputConf.proxy.proxyHostName,
                            inputConf.proxy.proxyPort!!,
                            inputConf.proxy.exclusionList()
                            ))
                }
            }
            ProxyType.NONE -> {
                conf.setProxy("NONE", null)
            }
            else -> {}
        }

        // The hidden flag keeps addOrUpdate from reassociating even when the current SSID matches.
        val isUpdated = mWifiManager.addOrUpdate(conf, dontConnect, inputConf.hidden == true)
        isUpdated
    } catch (e: Exception) {
        if (LOG.isLoggable(Level.SEVERE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while creating network", e)
        }
        false
    }
}

/**
 * True unless the supplicant is in the middle of authenticating, connecting, getting an address or
 * checking the link.
 */
val WifiManager.isIdle get() = when (WifiInfo.getDetailedStateOf(connectionInfo.supplicantState)) {
    NetworkInfo.DetailedState.AUTHENTICATING, NetworkInfo.DetailedState.CONNECTING,
    NetworkInfo.DetailedState.OBTAINING_IPADDR, NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK,
    NetworkInfo.DetailedState.VERIFYING_POOR_LINK -> false
    else -> true
}

/**
 * Blocks the calling thread for up to ten 500 ms sleeps, about 5 s, while both loop conditions
 * hold. It does nothing on a null manager.
 */
fun WifiManager?.waitForSupplicant() = this?.run {
    var wait = 10
    while (!isWifiEnabled && !isIdle && wait-- > 0)
        SystemClock.sleep(500)
}

/**
 * Gives an empty list for null or empty input. Otherwise it splits on commas without trimming, so
 * "a, b" gives "a" and " b".
 */
private fun getExcludeList(options: Options): List<String> = when {
    options.disableProxy.isNullOrEmpty() -> emptyList()
    else -> options.disableProxy.toString().split(",")
}

@SuppressLint("MissingPermission")
fun recycleWifiConfiguration(wifiManager: WifiManager, inputConf: Wifi): WifiConfiguration {
    // Matches on the quoted SSID that prepareSsid produces. The saved network is kept only if its
    // derived securityType and enterprise identity both equal the input. Otherwise it is removed,
    // and a fresh WifiConfiguration is returned whose networkId of -1 makes addOrUpdate call
    // addNetwork.
    wifiManager.configuredNetworks?.firstOrNull { it.SSID == inputConf.prepareSsid() }?.let { trustedConf ->
        if (trustedConf.securityType == inputConf.securityType &&
            inputConf.login == trustedConf.enterpriseConfig.identity) return trustedConf

        wifiManager.removeNetwork(trustedConf.networkId)
    }
    return WifiConfiguration()
}


/**
 * Order matters: WPA_PSK is tested first. EAP needs both WPA_EAP and IEEE8021X, which are exactly
 * the bits wpaTTLSPapConf sets. WEP needs key management NONE plus a non-empty wepKeys array.
 */
val WifiConfiguration.securityType get() = when {
    allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) -> WifiSecurityType.WPA
    allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) && allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X) -> WifiSecurityType.EAP_TTLS_PAP
    allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && wepKeys.isNotEmpty() -> WifiSecurityType.WEP
    else -> WifiSecurityType.NONE
}

/**
 * Quotes an SSID unless it is already quoted. For example, Home becomes "Home", while "Home" is
 * left as is.
 */
private fun getSsid(networkSSID: String) = when {
    networkSSID.startsWith("\"") && networkSSID.endsWith("\"") -> networkSSID
    else -> "\"$networkSSID\""
}

fun Wifi.prepareSsid() = getSsid(ssid)

/**
 * Returns null when there is no password. WPA keys are always quoted. A WEP key made only of hex
 * digits, such as 0A1B2C3D4E, is passed raw, and any other WEP key, such as secret, is quoted.
 * Other types get the password unchanged.
 */
fun Wifi.prepareKey() = password?.let {
    when {
        securityType == WifiSecurityType.WPA -> "\"$it\""
        securityType == WifiSecurityType.WEP && it.matches("^[0-9a-fA-F]+$".toRegex()) -> it
        securityType == WifiSecurityType.WEP -> "\"$it\""
        else -> it
    }
}

/**
 * Clears and then sets the group ciphers, pairwise ciphers and protocols, so any bits left from a
 * reused configuration are replaced.
 */
private fun setWifiConfigurationParams(wifiConfiguration: WifiConfiguration) {
    wifiConfiguration.allowedGroupCiphers.apply {
        clear(); set(WifiConfiguration.GroupCipher.CCMP)
        set(WifiConfiguration.GroupCipher.TKIP); set(WifiConfiguration.GroupCipher.WEP104)
        set(WifiConfiguration.GroupCipher.WEP40)
    }
    wifiConfiguration.allowedPairwiseCiphers.apply {
        clear(); set(WifiConfiguration.PairwiseCipher.CCMP); set(WifiConfiguration.PairwiseCipher.TKIP)
    }
    wifiConfiguration.allowedProtocols.apply {
        clear(); set(WifiConfiguration.Protocol.RSN); set(WifiConfiguration.Protocol.WPA)
    }
}

private fun openConf(conf: WifiConfiguration) {
    android.util.Log.v("addOrUpdateNetwork", "Configuring OPEN network")
    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
    setWifiConfigurationParams(conf)
}

private fun wpaConf(conf: WifiConfiguration, inputConf: Wifi) {
    android.util.Log.v("addOrUpdateNetwork", "Configuring WPA")
    setWifiConfigurationParams(conf)

    conf.status = WifiConfiguration.Status.ENABLED
    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
    conf.preSharedKey = inputConf.prepareKey()
}

/**
 * Unlike the other helpers, this one adds bits without clearing the existing sets and does not
 * call setWifiConfigurationParams. The key goes into slot 0, which wepTxKeyIndex then selects.
 */
private fun wepConf(conf: WifiConfiguration, inputConf: Wifi) {
    android.util.Log.v("addOrUpdateNetwork", "Configuring WEP")

    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
    conf.allowedProtocols.apply { set(WifiConfiguration.Protocol.RSN); set(WifiConfiguration.Protocol.WPA) }
    conf.allowedAuthAlgorithms.apply { set(WifiConfiguration.AuthAlgorithm.OPEN); set(WifiConfiguration.AuthAlgorithm.SHARED) }
    conf.allowedPairwiseCiphers.apply { set(WifiConfiguration.PairwiseCipher.CCMP); set(WifiConfiguration.PairwiseCipher.TKIP) }
    conf.allowedGroupCiphers.let {
        it.set(WifiConfiguration.GroupCipher.WEP40)
        it.set(WifiConfiguration.GroupCipher.WEP104)
    }

    // prepareKey = password as is if hex, else quoted password
    conf.wepKeys[0] = inputConf.prepareKey()
    conf.wepTxKeyIndex = 0
}

fun wpaTTLSPapConf(conf: WifiConfiguration, userLogin: String, userPassword: String) {
    android.util.Log.v("addOrUpdateNetwork", "Configuring WPA TTLS PAP")

    // Key management is cleared first so that only the two EAP bits remain, and securityType reads
    // the network back as EAP_TTLS_PAP.
    conf.allowedKeyManagement.apply {
        clear(); set(WifiConfiguration.KeyMgmt.IEEE8021X); set(WifiConfiguration.KeyMgmt.WPA_EAP)
    }
    setWifiConfigurationParams(conf)
    conf.enterpriseConfig.apply {
        eapMethod = WifiEnterpriseConfig.Eap.TTLS
        phase2Method = WifiEnterpriseConfig.Phase2.PAP
        anonymousIdentity = ""
        caCertificate = null
        identity = userLogin
        setPassword(userPassword)
    }
}

/**
 * Calls the hidden getPrivilegedConfiguredNetworks by reflection. A missing method, any failure or
 * a null result all give an empty list.
 */
fun WifiManager.getPrivilegedNetworks(): List<WifiConfiguration> = try {
    val method = javaClass.getMethod("getPrivilegedConfiguredNetworks")

    @Suppress("UNCHECKED_CAST")
    method.invoke(this) as List<WifiConfiguration>? ?: emptyList()
} catch (e: Exception) {
    emptyList()
}

fun getProxySettingsClass() = proxySettingsClass
fun getProxySettingsValues() = proxySettingsValues

/**
 * The type string must be one of the keys of proxySettingsValues. Any failure, including a missing
 * hidden method, is only logged as a warning, so the configuration is still saved with its
 * previous proxy settings.
 */
fun WifiConfiguration.setProxy(type: String, proxyInfo: ProxyInfo?) {
    try {
        // setProxy is hidden and takes the hidden proxy settings enum
        val setProxy = javaClass.getDeclaredMethod("setProxy", proxySettingsClass, ProxyInfo::class.java)
        setProxy.invoke(this, proxySettingsValues!![type], proxyInfo)
    } catch (e: Throwable) {
        if (LOG.isLoggable(Level.WARNING)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.WARNING, logData.className, logData.toString(), "Error while setting proxy information", e)
        }
    }
}

/**
 * A non-empty PAC URL maps to AUTO. Otherwise a non-null ProxyInfo maps to MANUAL, with its
 * exclusion list joined by ", " (for example "a.com, b.com"), or null when that list is empty. A
 * null ProxyInfo maps to NONE.
 */
fun getProxy(proxyInfo: ProxyInfo?) = proxyInfo.let {
    if (it != null)
        if (Uri.EMPTY != it.pacFileUrl)
            Proxy(ProxyType.AUTO, it.pacFileUrl.toString())
        else
            Proxy(ProxyType.MANUAL, proxyHostName = it.host, proxyPort = it.port, disableProxy = it.exclusionList?.joinToString(", ")?.takeIf { it.isNotEmpty() })
    else
        Proxy(ProxyType.NONE)
}

/**
 * Remove the proxy configuration of the network(s) using this proxy host,
 * or of all the networks with a proxy when host is null
 */
fun Context.clearProxyConfig(host: String?) = try {
    // Only networks with a proxy whose host matches are changed, and only when the proxy app
    // package is absent. Each one is saved through addOrUpdate with dontConnect left false. An
    // exception from the reflective getProxyInfo stops the loop and makes the result false.
    getWifiManager().configuredNetworks?.forEach { configuration ->
        val proxy = getProxy(configuration.getProxyInfo())
        // The proxy configuration is only removed when the proxy app is not installed.
        if (proxy.type != ProxyType.NONE && (host == null || proxy.proxyHostName == host) &&
            !isPackageInstalled(this, "com.fennevik.devicemanager.proxy")) {
            configuration.setProxy("NONE", null)
            getWifiManager().addOrUpdate(configuration)
        }
    }
    true
} catch (e: Exception) {
    if (LOG.isLoggable(Level.SEVERE)) {
        val logData = Log.getLogData(3)
        LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while clean proxy config", e)
    }
    false
}

@Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
fun WifiConfiguration.getProxyInfo() = WifiConfiguration::class.java.getDeclaredMethod("getHttpProxy").invoke(this) as ProxyInfo?

fun WifiManager.addOrUpdate(wifiConfiguration: WifiConfiguration, dontConnect: Boolean = false, hidden: Boolean = false): Boolean = try {
    // A networkId of -1 marks a configuration the platform has not stored yet.
    val networkId = if (wifiConfiguration.networkId == -1)
        addNetwork(wifiConfiguration)
    else
        updateNetwork(wifiConfiguration)

    connectionInfo.let {
        // connectionInfo.ssid is quoted for UTF-8 names, so it compares directly with the SSID set
        // from prepareSsid. When the network being changed is already connected, and it is not
        // hidden, reassociate applies the change, and its result becomes the return value.
        if (it.ssid == wifiConfiguration.SSID && !hidden) {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(),
                    "Updated current network ${it.ssid}. Reassociate...", null as Throwable?)
            }
            reassociate()
        }
        else {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(),
                    "Enabling created or updated network ${wifiConfiguration.SSID}, avoid connection $dontConnect...",
                    null as Throwable?)
            }
            // The wait only happens when a switch to another network is wanted. With dontConnect
            // false, enableNetwork also asks the platform to connect, and its result is returned.
            if (!dontConnect && it.ssid != wifiConfiguration.SSID)
                waitForSupplicant()
            enableNetwork(networkId, !dontConnect)
        }
    }
} catch (e: Exception) {
    if (LOG.isLoggable(Level.SEVERE)) {
        val logData = Log.getLogData(3)
        LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while creating network", e)
    }
    false
}

/**
 * The cast assumes the system returns a WifiManager for WIFI_SERVICE, and it throws otherwise.
 */
fun Context.getWifiManager() = getSystemService(Context.WIFI_SERVICE) as WifiManager
