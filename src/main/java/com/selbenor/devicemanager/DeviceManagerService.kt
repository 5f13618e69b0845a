/*
 * Runs as a started, unbound Android service that turns system broadcasts and default-network
 * changes into PlatformEvent values, and pushes them into one injected observer. It also holds
 * some device settings and the VPN in a fixed state. onCreate registers every receiver and the
 * network callback and runs the migration check. onDestroy undoes those registrations, so the
 * handlers act only between the two calls. Package, screen and media broadcasts are forwarded
 * unread, Wi-Fi broadcasts are classified first, network callback events set up the VPN again, and
 * time changes turn automatic time and time zone back on.
 */
package com.selbenor.devicemanager

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.os.IBinder
import android.provider.Settings
import com.selbenor.devicemanager.annoy.domain.HideSetupWizardNotificationUseCase
import com.selbenor.devicemanager.application.DeviceManagerApplication
import com.selbenor.devicemanager.authentication.AuthenticationManager
import com.selbenor.devicemanager.authentication.OnDemandRefreshTokenReceiver
import com.selbenor.devicemanager.broadcast.UninstallBroadcastReceiver
import com.selbenor.devicemanager.broadcast.VPNSetupReceiver
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import com.selbenor.devicemanager.injection.PLATFORM_EVENT_OBSERVER
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.utils.WifiNetworkListener
import com.fennevik.common.android.AndroidRuntimeContext
import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import io.reactivex.Observer
import java.net.InetAddress
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class DeviceManagerService : Service() {

    /**
     * Both are created and registered in onCreate and unregistered in onDestroy. Being lateinit,
     * reading either one before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var uninstallBroadcastReceiver: UninstallBroadcastReceiver
    private lateinit var vpnSetupReceiver: VPNSetupReceiver

    /**
     * This one sink is shared by receiver, networkReceiver and networkChanged, each calling
     * onNext. A subscriber sees package, screen, media and network events interleaved in the order
     * they arrive.
     */
    private val platformEventObserver: Observer<PlatformEvent> by inject(PLATFORM_EVENT_OBSERVER)
    /**
     * Consulted by networkReceiver, where its connection state decides the event only if it is an
     * AndroidRuntimeContext whose ping returns true.
     */
    private val runtimeContext: RuntimeContext by inject()
    private val wifiNetworkListener: WifiNetworkListener by inject()
    private val deviceManagerMigrationHelper: DeviceManagerMigrationHelper by inject()
    internal val authenticationManager: AuthenticationManager by inject()
    private val blockedParametersUseCase: BlockedParametersUseCase by inject()
    private val hideSetupWizardNotificationUseCase: HideSetupWizardNotificationUseCase by inject()

    /**
     * Resolved on first use, which is registerNetworkCallback in onCreate. This keeps
     * getSystemService from running during construction, before the service's base context is
     * attached.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Registered with three filters (package, screen, media). It wraps each intent in a
     * PlatformEvent without reading it, so the PlatformEvent intent constructor decides the event
     * type.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Every log call here checks isLoggable first, so the message and LogData are only
            // built when that level is enabled.
            if (LOG.isLoggable(Level.FINER)) {
                val logData: LogData = Log.getLogData(3)
                LOG.logp(Level.FINER, logData.className, logData.toString(), "Mananging broadcast...", null as Throwable?)
            }
            platformEventObserver.onNext(PlatformEvent(intent))
        }
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (LOG.isLoggable(Level.FINE)) {
                val logData: LogData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "Connection event received " + intent?.action,
                    null as Throwable?
                )
            }

            // A reachable Android runtime context reports the connection state directly
            if ((runtimeContext as? AndroidRuntimeContext)?.ping() == true) {
                // Example: ping returns true and the connection is connected, so a CONNECTED event
                // carrying the intent is sent. The return then skips the per-action handling
                // below, so scan results and configured-network changes get no separate event in
                // this case.
                platformEventObserver.onNext(
                    PlatformEvent(
                        if (runtimeContext.connection.isConnected) {
                            PlatformEvent.Type.CONNECTED
                        } else {
                            PlatformEvent.Type.DISCONNECTED
                        },
                        intent
                    )
                )
                return
            }
            // Reached only when runtimeContext is not an AndroidRuntimeContext or ping is not
            // true. CONNECTIVITY_CHANGE has no branch here, so on this path it produces no event.
            when (intent?.action) {
                NETWORKS_CHANGE -> networkChanged(intent)
                SCAN_RESULTS -> platformEventObserver.onNext(wifiNetworkListener.scanFinished())
                CONNECTION_CHANGE ->
                    if (intent.getBooleanExtra("connected", false)) {
                        platformEventObserver.onNext(PlatformEvent(PlatformEvent.Type.WIFI_CHANGE))
                    }
            }
        }
    }

    /**
     * Sets AUTO_TIME and AUTO_TIME_ZONE back to 1 after a matched time or zone change. Writing
     * Settings.Global needs WRITE_SECURE_SETTINGS; without it putInt throws SecurityException.
     */
    private val dateTimeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED -> {
                    Settings.Global.putInt(contentResolver, Settings.Global.AUTO_TIME, 1)
                    Settings.Global.putInt(contentResolver, Settings.Global.AUTO_TIME_ZONE, 1)
                }
            }
        }
    }

    private val onDemandRefreshTokenReceiver = OnDemandRefreshTokenReceiver()

    /**
     * Registered as the default network callback, so these methods follow whichever network the
     * system currently uses. All three can call setupVpn, so it may run several times during one
     * network switch.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            reconfigureVpn()
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            reconfigureVpn()

            // updateAuthLog runs on the IO dispatcher rather than the callback thread. A fresh
            // scope is made on each onAvailable and cancelled in finally, so it ends when the call
            // returns or throws.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    authenticationManager.updateAuthLog()
                } finally {
                    this.cancel()
                }
            }
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)

            // Checked on every link change, so while the parameter is blocked, any private DNS
            // mode the user picks is put back to opportunistic.
            if (blockedParametersUseCase.isPrivateDnsParameterBlocked()) {
                resetPrivateDnsAndroidSettingToAutomatic()
            }

            // getByName on a literal IPv4 address parses it without a DNS lookup. If that address
            // is not among the link's DNS servers, the VPN is set up again.
            if (!linkProperties.dnsServers.contains(InetAddress.getByName(VPN_DNS))) {
                reconfigureVpn()
            }
        }
    }

    /**
     * Handles configured-network changes. It reads the WifiConfiguration extra, lets
     * wifiNetworkListener map its SSID to an event type, and forwards any type that is not EMPTY.
     */
    private fun networkChanged(intent: Intent) {
        if (LOG.isLoggable(Level.FINE)) {
            val logData: LogData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Wifi event", null as Throwable?)
        }
        // Read only for logging; it does not change which event is sent.
        val multipleChanges =
            intent.getBooleanExtra("multipleChanges", false)
        if (LOG.isLoggable(Level.FINE)) {
            val logData: LogData = Log.getLogData(3)
            LOG.logp(
                Level.FINE,
                logData.className,
                logData.toString(),
                "Multiple changes $multipleChanges ",
                null as Throwable?
            )
        }

        if (intent.hasExtra("wifiConfiguration")) {
            // Despite its name, ssid holds the event type returned by notifyChanged. It is null
            // when the configuration or its SSID is null.
            val ssid = (intent.getParcelableExtra("wifiConfiguration") as WifiConfiguration?)
                ?.SSID?.let { wifiNetworkListener.notifyChanged(it) }
            // A null result is not EMPTY, so it takes this branch, where ssid?.let sends nothing.
            // Only an EMPTY type is logged as empty and dropped.
            if (ssid != PlatformEvent.Type.EMPTY) {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(), "Wifi event type: $ssid", null as Throwable?)
                }
                ssid?.let {
                    val platformEvent = PlatformEvent(
                        it,
                        intent
                    )
                    platformEventObserver.onNext(platformEvent)
                }
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(), "Empty wifi event", null as Throwable?)
                }
            }
        } else {
            if (LOG.isLoggable(Level.FINE)) {
                val logData: LogData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "Intent has no wifi configuration",
                    null as Throwable?
                )
            }
        }
    }

    /**
     * Writes opportunistic into private_dns_mode, which the system settings show as the automatic
     * private DNS choice.
     */
    private fun resetPrivateDnsAndroidSettingToAutomatic() {
        Settings.Global.putString(
            contentResolver,
            PRIVATE_DNS_MODE,
            PRIVATE_DNS_MODE_OPPORTUNISTIC_STRING
        )
    }

    /**
     * Any registration exception is logged under the VPN tag and swallowed, so onCreate goes on to
     * hideSetupWizardNotificationUseCase.
     */
    private fun registerNetworkCallback() {
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            android.util.Log.e("VPN", "something went wrong " + e.message)
        }
    }

    /**
     * Every VPN trigger in this service goes through the migration helper's setupVpn.
     */
    private fun reconfigureVpn() = deviceManagerMigrationHelper.setupVpn()

    /**
     * Saves the device id, registers six receivers across eight filters, runs the migration check,
     * then registers the network callback. The cast to DeviceManagerApplication throws
     * ClassCastException if the application class is a different one.
     */
    override fun onCreate() {
        super.onCreate()
        if (LOG.isLoggable(Level.FINE)) {
            val logData: LogData = Log.getLogData(3)
            LOG.logp(
                Level.FINE,
                logData.className,
                logData.toString(),
                "DeviceManagerService onCreate() " + packageManager.getPackageInfo(packageName, 0).versionName,
                null as Throwable?
            )
        }

        (applicationContext as DeviceManagerApplication).saveDeviceId()

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // Package broadcasts carry a package: data URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("package")
        registerReceiver(receiver, filter)

        val screenFilter = IntentFilter()
        screenFilter.addAction(Intent.ACTION_SCREEN_ON)
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF)
        registerReceiver(receiver, screenFilter)

        val mediaFilter = IntentFilter()
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED)
        // Mount broadcasts carry a file: URI of the volume path, so the scheme is required for
        // this filter to match.
        mediaFilter.addDataScheme("file")
        registerReceiver(receiver, mediaFilter)

        val wifiFilter = IntentFilter()
        wifiFilter.addAction(CONNECTION_CHANGE)
        wifiFilter.addAction(CONNECTIVITY_CHANGE)
        wifiFilter.addAction(NETWORKS_CHANGE)
        wifiFilter.addAction(SCAN_RESULTS)
        registerReceiver(networkReceiver, wifiFilter)

        val dateFilter = IntentFilter()
        dateFilter.addAction(Intent.ACTION_TIME_TICK)
        dateFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        dateFilter.addAction(Intent.ACTION_TIME_CHANGED)
        registerReceiver(dateTimeReceiver, dateFilter)

        uninstallBroadcastReceiver =
            UninstallBroadcastReceiver()
        val unfilter = IntentFilter("android.intent.action.QUERY_PACKAGE_RESTART")
        registerReceiver(uninstallBroadcastReceiver, unfilter)

        vpnSetupReceiver = VPNSetupReceiver()
        val vpnSetupFilter = IntentFilter("com.fennevik.vpn.SETUP_VPN_VIA_MANAGER")
        registerReceiver(vpnSetupReceiver, vpnSetupFilter)

        val onDemandRefreshTokenFilter = IntentFilter()
        onDemandRefreshTokenFilter.addAction("com.selbenor.devicemanager.ondemandrefreshtoken")
        registerReceiver(onDemandRefreshTokenReceiver, onDemandRefreshTokenFilter)

        // Runs after every receiver is registered, so broadcasts that arrive during migration are
        // already being handled.
        deviceManagerMigrationHelper.checkMigrateIfNeed()

        registerNetworkCallback()
        hideSetupWizardNotificationUseCase.execute()
    }

    /**
     * Returning null means the service cannot be bound; it only runs by being started.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onDestroy() {
        if (LOG.isLoggable(Level.FINE)) {
            val logData: LogData = Log.getLogData(3)
            LOG.logp(
                Level.FINE,
                logData.className,
                logData.toString(),
                "DeviceManagerService being destroyed. Why ?",
                null as Throwable?
            )
        }
        super.onDestroy()
        // The receiver was registered with three filters, and this one call removes all three
        // registrations.
        unregisterReceiver(receiver)
        unregisterReceiver(networkReceiver)
        unregisterReceiver(onDemandRefreshTokenReceiver)
        unregisterReceiver(uninstallBroadcastReceiver)
        unregisterReceiver(vpnSetupReceiver)
        unregisterReceiver(dateTimeReceiver)
        // Cleanup happens before the callback is unregistered, so a late callback can still call
        // setupVpn after cleanUp.
        deviceManagerMigrationHelper.cleanUp()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /**
     * START_STICKY makes the system recreate the service after its process is killed, calling this
     * again with a null intent, which is ignored here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    companion object {
        /**
         * Raw action strings used by both the filters and the when branches. NETWORKS_CHANGE and
         * CONFIGURED_NETWORKS_CHANGE hold the same value.
         */
        const val SCAN_RESULTS = "android.net.wifi.SCAN_RESULTS"
        const val NETWORKS_CHANGE = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE"
        const val PRIVATE_DNS_MODE = "private_dns_mode"
        const val PRIVATE_DNS_MODE_OPPORTUNISTIC_STRING = "opportunistic"
        const val CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE"
        const val CONNECTION_CHANGE = "android.net.wifi.supplicant.CONNECTION_CHANGE"
        const val CONFIGURED_NETWORKS_CHANGE = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE"
        val LOG: Logger = Logger.getLogger(DeviceManagerService::class.java.name)
        /**
         * The address a link must list among its DNS servers; if it is missing,
         * onLinkPropertiesChanged sets up the VPN again.
         */
        private const val VPN_DNS = "203.0.113.10"
    }
}
