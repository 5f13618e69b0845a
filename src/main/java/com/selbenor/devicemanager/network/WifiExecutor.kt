/*
 * Applies one Wi-Fi network described by the script options and reports the outcome as a
 * ScriptExecutionResult. perform() parses the options into a Wifi and runs check() on the calling
 * thread. check() compares the device's saved networks with the requested SSID, credentials and
 * proxy, and may save the network or update a per-SSID status file. Only when check() returns true
 * is a scan started, after which the network is added or updated if its SSID is seen. Each status
 * file lives under filesDir/wifi and holds one WifiStatus value. The WifiListenerLock is taken by
 * scan() on subscription and released by unlock() when the scan ends and in clean().
 */
package com.selbenor.devicemanager.network

import android.content.Context
import android.net.ProxyInfo
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.util.Base64
import com.github.pwittchen.reactivewifi.ReactiveWifi
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.selbenor.devicemanager.model.Proxy
import com.selbenor.devicemanager.model.ProxyType
import com.selbenor.devicemanager.model.Wifi
import com.selbenor.devicemanager.model.WifiSecurityType
import com.selbenor.devicemanager.utils.WifiListenerLock
import com.selbenor.devicemanager.utils.addOrUpdateNetwork
import com.selbenor.devicemanager.utils.getPrivilegedNetworks
import com.selbenor.devicemanager.utils.securityType
import com.selbenor.devicemanager.utils.prepareKey
import com.selbenor.devicemanager.utils.prepareSsid
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.fennevik.scriptrunner.ScriptExecutor
import com.fennevik.scriptrunner.libraries.FileSystemHelperImpl
import com.fennevik.sqool.hiddenandroidmethods.WifiConfigurationHidden
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import org.threeten.bp.Instant
import java.util.logging.Level
import java.util.logging.Logger

// Logs with the caller's class and method taken from the stack, building the message only when loggable
private inline fun Logger.logAt(level: Level, message: () -> String) {
    if (isLoggable(level)) {
        val logData: LogData = Log.getLogData(3)
        // The caller information from getLogData(3) fills both the source class and, through its
        // string form, the source method of the record.
        logp(level, logData.className, logData.toString(), message(), null as Throwable?)
    }
}

class WifiExecutor(
    private val context: Context,
    private val wifiListenerLock: WifiListenerLock,
    private val scriptContext: ScriptContext
) : ScriptExecutor {

    companion object {
        val LOG: Logger = Logger.getLogger(WifiExecutor::class.java.name)
    }

    private val wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val fs = FileSystemHelperImpl()

    private val wifiDirectory = context.filesDir.absolutePath + "/wifi"

    /**
     * Status kept per SSID across runs. A missing, unreadable or unrecognised file counts as None.
     */
    enum class WifiStatus(val serializedValue: String) {
        None("none"),
        Configured("configured"),
        Tried("tried"),
        Validated("validated")
        ;

        companion object {
            fun fromString(value: String): WifiStatus {
                // The match is exact, so "validated" gives Validated while "validated\n" or ""
                // gives None.
                return WifiStatus.values().firstOrNull { it.serializedValue == value } ?: None
            }
        }
    }

    /**
     * Names of DetailedState values that count as being connected when check() marks a network
     * Validated.
     */
    private val validStates = listOf(
        "OBTAINING_IPADDR",
        "CONNECTED",
        "VERIFYING_POOR_LINK",
        "CAPTIVE_PORTAL_CHECK"
    )

    /**
     * Tells whether the proxy applied to a saved network matches the requested one. A null
     * ProxyInfo matches only ProxyType.NONE.
     */
    private fun sameAs(proxyInfo: ProxyInfo?, proxyConfig: Proxy): Boolean {
        return if (proxyInfo != null) {
            // Config provides PAC file
            if (Uri.EMPTY != proxyInfo.pacFileUrl) {
                proxyConfig.type == ProxyType.AUTO

                // Config provides login/password
            } else if (proxyConfig.isAuthenticated()) {
                proxyConfig.type == ProxyType.MANUAL &&
                        proxyInfo.host == "127.0.0.1" &&
                        proxyInfo.port == 9008 &&
                        compareExclusionList(proxyInfo, proxyConfig)

                // No login/password
            } else {
                // The elvis operator binds tighter than &&, so a null proxyPort never matches and
                // the exclusion list is then ignored.
                proxyConfig.type == ProxyType.MANUAL &&
                        proxyInfo.host == proxyConfig.proxyHostName &&
                        proxyConfig.proxyPort?.let { proxyInfo.port == it } ?: false &&
                        compareExclusionList(proxyInfo, proxyConfig)
            }
        } else {
            proxyConfig.type == ProxyType.NONE
        }
    }

    /**
     * Blank entries are dropped and both sides become sets, so order and duplicates do not matter.
     * For example, ["a", "", "b"] equals ["b", "a", "a"].
     */
    private fun compareExclusionList(proxyInfo: ProxyInfo, proxyConfig: Proxy) : Boolean{
        val currentExclusionList = proxyInfo
            .exclusionList.filter{it.isNotBlank()}.map{ it }.toSet()
        val configExclusionList =
            proxyConfig.exclusionList().filterNot { it.isBlank() }.toSet()

        return configExclusionList == currentExclusionList
    }

    /**
     * A saved network matches only if SSID, disabled MAC randomisation, security type, credentials
     * and proxy all agree.
     */
    private fun sameAs(wifiConfiguration: WifiConfiguration, wifiConfig: Wifi): Boolean {
        return if (
            wifiConfiguration.SSID ==  wifiConfig.prepareSsid() &&
            !WifiConfigurationHidden.getMacRandomizationEnabled(wifiConfiguration) &&
            wifiConfig.securityType == wifiConfiguration.securityType
        ) {
            when (wifiConfig.securityType) {
                // Credentials are not compared for open and plain EAP networks.
                WifiSecurityType.NONE, WifiSecurityType.EAP -> true
                // Only WEP key slot 0 is compared.
                WifiSecurityType.WEP -> wifiConfiguration.wepKeys[0] == wifiConfig.prepareKey()
                WifiSecurityType.WPA -> wifiConfiguration.preSharedKey == wifiConfig.prepareKey()
                // && binds tighter than ||, so the identity must equal the login, or else both the
                // login and the anonymous identity must be blank. The password is compared only
                // above SDK 24.
                WifiSecurityType.EAP_TTLS_PAP -> {
                    (
                        wifiConfig.login == wifiConfiguration.enterpriseConfig.identity ||
                        wifiConfig.login.isNullOrBlank() &&
                        wifiConfiguration.enterpriseConfig.anonymousIdentity.isNullOrBlank()
                    ) &&
                        (Build.VERSION.SDK_INT <= 24 ||
                        wifiConfiguration.enterpriseConfig.password == wifiConfig.password)
                }
            } && sameAs(wifiConfiguration.httpProxy, wifiConfig.proxy)
        } else false
    }

    private fun getWifiFilename(ssid: String): String {
        // One status file per SSID, named from the Base64 of its bytes, in the URL-safe alphabet,
        // which has no "/".
        val base64 = Base64.encodeToString(ssid.toByteArray(), Base64.URL_SAFE)
        return "$wifiDirectory/$base64.json"
    }

    /**
     * A missing file or any read error yields None.
     */
    private fun getWifiStatus(ssid: String): WifiStatus {
        val filename = getWifiFilename(ssid)
        return if (fs.existsSync(filename)) {
            try {
                WifiStatus.fromString(fs.readFileSync(filename, "utf-8"))
            } catch (e: Exception) {
                LOG.logAt(Level.SEVERE) { "Error while reading status for ssid $ssid in $filename: $e" }
                WifiStatus.None
            }
        } else {
            WifiStatus.None
        }
    }

    /**
     * The old file is removed before writing. The result is the write's own result, or false if
     * anything throws.
     */
    private fun setWifiStatus(ssid : String,  status : WifiStatus) : Boolean {
        val filename = getWifiFilename(ssid)
        return try {
            if (fs.existsSync(filename)) {
                fs.unlinkSync(filename)
            }
            LOG.logAt(Level.FINE) { "Writing $status for ssid $ssid infile $filename" }
            fs.writeFileSync(filename, status.serializedValue, "utf-8")
        } catch (e: Exception) {
            LOG.logAt(Level.SEVERE) { "Error while writing status $status for ssid $ssid infile $filename : $e" }
            false
        }
    }

    /**
     * check() runs synchronously while the Single is being built, and its result is recorded as
     * checkResult. When it is false, no scan happens and false flows into the result fields.
     */
    override fun perform(): Single<ScriptExecutionResult> {
        val wifi = scriptContext.options.let {
            Gson().fromJson(it as JsonElement, Wifi::class.java)
        }

        val result = ScriptExecutionResult(scriptContext)

        return check(wifi!!).also {
            result.checkResult = it
        }.let { checkResult ->
            if (checkResult) {
                perform(wifi)
            } else {
                Single.just(false)
            }
        }.map {
            result.performResult = it
            result.result = it
            result.endTime = Instant.now()
            result
        }.doOnError {
            LOG.logAt(Level.SEVERE) { "Error while getting wifi networks: $it" }
            result.exceptionResult = true
        }
    }

    override fun clean() {
        wifiListenerLock.unlock()
    }

    /**
     * Returns true when a scan should follow. That happens when the network was just saved, or
     * when it is saved, not Validated and not the current connection. Every other case, including
     * Wi-Fi being off, returns false.
     */
    private fun check(wifiConfig: Wifi): Boolean {
        val logId = "[${wifiConfig.ssid}]"
        val ssidRaw = wifiConfig.prepareSsid()

        if (wifiManager.isWifiEnabled) {
            val networks = wifiManager.getPrivilegedNetworks()

            val exists = networks.any { sameAs(it, wifiConfig) }
            val wifiInfo = wifiManager.connectionInfo
            val ssid = wifiInfo.ssid
            // strStat is the name of the supplicant's DetailedState, which is matched against
            // validStates.
            val strStat = WifiInfo.getDetailedStateOf(wifiInfo.supplicantState).toString() ?: "IDLE"

            if (!fs.mkdirSync(wifiDirectory)) {
                LOG.logAt(Level.SEVERE) { "$logId Cannot create wifi directory $wifiDirectory" }
                return false
            }

            // No matching saved network, so it is saved now. If both the save and the status write
            // succeed, true also triggers the scan in perform().
            if (!exists) {
                LOG.logAt(Level.FINE) { "$logId Configure ${wifiConfig.ssid} without connecting..." }
                return context.addOrUpdateNetwork(wifiConfig, true) &&
                        setWifiStatus(wifiConfig.ssid, WifiStatus.Configured)
            }

            val wifiStatus = getWifiStatus(wifiConfig.ssid)

            // Check proxy
            if (ssidRaw == ssid && wifiConfig.proxy.isAuthenticated()) {
                LOG.logAt(Level.FINE) { "$logId Force reconfigure Authenticated proxy app" }
                configureSqoolProxy(context, wifiConfig.proxy)
            }
            
            // A Validated network needs nothing more and falls through to false.
            if (wifiStatus == WifiStatus.Validated) {
                LOG.logAt(Level.FINE) { "$logId Already validated..." }

            } else if (ssidRaw == ssid) {
                LOG.logAt(Level.FINE) { "$logId Already connected to ${wifiConfig.ssid} with status $strStat..." }
                if (strStat in validStates) {
                    LOG.logAt(Level.FINE) { "$logId Wifi ${wifiConfig.ssid} is connected. Putting it as validated..." }
                    setWifiStatus(wifiConfig.ssid, WifiStatus.Validated)
                }
            } else {
                // Saved but neither connected nor validated, so a scan is requested.
                LOG.logAt(Level.FINE) { "$logId Already configured with status $wifiStatus..." }
                return true
            }
        }

        return false
    }

    /**
     * Emits false at once when Wi-Fi is off. Otherwise the scan's first non-empty list decides the
     * outcome.
     */
    private fun perform(wifiConfig: Wifi): Single<Boolean> {
        val logId = "[${wifiConfig.ssid}]"

        LOG.logAt(Level.FINE) { "$logId Performing configuration of network ${wifiConfig.ssid}..." }

        LOG.logAt(Level.FINE) { "$logId Scanning networks..." }

        return if (wifiManager.isWifiEnabled) {
            LOG.logAt(Level.FINE) { "Start scan on ${Thread.currentThread().name}" }
            // Results are observed on the Looper of the thread that calls perform. doOnSubscribe
            // starts the scan through the lock.
            ReactiveWifi
                .observeWifiAccessPoints(context)
                .observeOn(AndroidSchedulers.from(Looper.myLooper()))
                .filter { it.isNotEmpty() }
                .take(1)
                .firstOrError()
                .doOnSubscribe { wifiListenerLock.scan() }
                .map { networks ->
                    if (networks.any { it.SSID == wifiConfig.ssid }) {
                        LOG.logAt(Level.FINE) { "$logId Found network ${wifiConfig.ssid}. Performing configuration..." }

                        context.addOrUpdateNetwork(wifiConfig, false) &&
                                setWifiStatus(wifiConfig.ssid, WifiStatus.Validated)

                    } else {
                        LOG.logAt(Level.FINE) { "$logId} Network ${wifiConfig.ssid} not found in network list" }
                        false
                    }
                }
                .doFinally { wifiListenerLock.unlock() }

        } else {
            Single.just(false)
        }
    }
}
