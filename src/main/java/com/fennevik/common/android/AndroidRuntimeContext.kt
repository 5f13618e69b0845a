/*
 * Supplies Android-backed runtime information to the RuntimeContext base class: localization,
 * connection speed, preferences, strings, assets, device id, file-change streams and location.
 * Changes in connection, locale, preferences and location are pushed into the inherited subjects
 * connectionSubject, l10nSubject, preferencesSubject and locationSubject. These are fed by
 * broadcast receivers, a shared-preferences listener and location updates. startMonitoring
 * registers these sources, filtered by the context when it implements MonitoringOptionsProvider.
 * stopMonitoring unregisters the receivers and the preference listener, and boolean flags keep
 * each registration paired with a single unregistration. On emulators, location comes from a fixed
 * list of coordinates instead of the fused location provider.
 */
package com.fennevik.common.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.FileObserver
import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import com.fennevik.common.android.utils.EmulatorDetector
import com.fennevik.sqoolcommon.security.OpenSSLUtils
import com.fennevik.common.context.ConnectionType
import com.fennevik.common.context.L10N
import com.fennevik.common.context.Location
import com.fennevik.common.context.Preferences
import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.log.Log.log
import com.fennevik.common.log.severe
import com.fennevik.common.utils.tryOrNull
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import org.threeten.bp.Instant
import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

private val LOG = Logger.getLogger("AndroidRuntimeContext")

/**
 * Currency.getInstance throws IllegalArgumentException when the locale has no supported country,
 * for example a language-only locale such as Locale("fr").
 */
private fun Locale.getCurrencyCode() = try {
    Currency.getInstance(this).currencyCode
} catch (e: IllegalArgumentException) {
    // Falls back to the French currency when the locale has none
    Currency.getInstance(Locale.FRANCE).currencyCode
}

/**
 * When the telephony service is unavailable this yields NETWORK_TYPE_UNKNOWN, which the mobile
 * mapping below classifies as FAST.
 */
private fun Context.getNetworkType() =
    (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN

class AndroidRuntimeContext(private val context: Context) : RuntimeContext() {
    /**
     * Recomputed on every call from the current default locale, the language resource, that
     * locale's currency and the fixed value "fr". This lets defaultL10N and updateLocale reflect
     * system locale changes.
     */
    private fun getL10N(): L10N {
        val locale = Locale.getDefault()
        val language = context.getString(R.string.language)
        val currency = locale.getCurrencyCode()
        return L10N(locale, language, currency, "fr")
    }

    override val defaultL10N: L10N
        get() = getL10N()

    /**
     * Not connected, or no connectivity manager, gives NONE. Wi-Fi, WiMAX and Ethernet give FAST,
     * and mobile networks are graded by radio technology. Any other network type, such as
     * Bluetooth, also stays NONE.
     */
    override val defaultConnection: ConnectionType
        get() {
            var status = ConnectionType.NONE
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (manager == null) {
                log(Level.FINE) { "defaultConnection(): No connectivity manager" }
            } else {
                val info = manager.activeNetworkInfo
                if (info == null || !info.isConnected) {
                    log(Level.FINE) { "defaultConnection(): Not connected" }
                } else if (info.type == ConnectivityManager.TYPE_WIFI
                    || info.type == ConnectivityManager.TYPE_WIMAX
                    || info.type == ConnectivityManager.TYPE_ETHERNET) {
                    status = ConnectionType.FAST
                } else if (info.type == ConnectivityManager.TYPE_MOBILE) {
                    // Unlisted mobile network types keep the current status
                    status = when (context.getNetworkType()) {
                        // Unlisted types fall to the else branch with status still NONE; for
                        // example, NETWORK_TYPE_NR is not listed and results in NONE.
                        TelephonyManager.NETWORK_TYPE_UNKNOWN
                        , TelephonyManager.NETWORK_TYPE_UMTS
                        , TelephonyManager.NETWORK_TYPE_HSDPA
                        , TelephonyManager.NETWORK_TYPE_HSUPA
                        , TelephonyManager.NETWORK_TYPE_HSPA
                        , TelephonyManager.NETWORK_TYPE_LTE
                        , TelephonyManager.NETWORK_TYPE_HSPAP
                        -> ConnectionType.FAST
                        TelephonyManager.NETWORK_TYPE_GPRS
                        , TelephonyManager.NETWORK_TYPE_EVDO_0
                        , TelephonyManager.NETWORK_TYPE_EVDO_A
                        , TelephonyManager.NETWORK_TYPE_IDEN
                        , TelephonyManager.NETWORK_TYPE_EVDO_B
                        -> ConnectionType.MEDIUM
                        TelephonyManager.NETWORK_TYPE_EDGE
                        , TelephonyManager.NETWORK_TYPE_CDMA
                        , TelephonyManager.NETWORK_TYPE_1xRTT
                        , TelephonyManager.NETWORK_TYPE_EHRPD
                        -> ConnectionType.SLOW
                        else -> status
                    }
                }
            }

            log(Level.FINE) { "defaultConnection(): result=$status" }

            return status
        }

    /**
     * Each access creates a new wrapper, but all wrappers read the same default SharedPreferences.
     */
    override val defaultPreferences: Preferences
        get() = AndroidPreferences(context)

    override fun getString(resourceId: Int): String = context.getString(resourceId)

    override fun getString(resourceName: String): String =
        context.getStringResourceByName(resourceName)

    @Throws(IOException::class)
    override fun getStaticAssetInputStream(assetId: String): InputStream = context.assets.open(assetId)

    /**
     * Emits the recomputed type only when it differs from the current connection value, and
     * returns whether it emitted. For example, if connection is FAST and the network is still
     * Wi-Fi, the result is FAST again, so ping returns false and nothing is emitted.
     */
    fun ping(): Boolean {
        val newConnectionType = defaultConnection

        if (newConnectionType == connection) {
            return false
        }

        log(Level.FINE) { "onReceive(): New network change from $connection to $newConnectionType" }

        connectionSubject.onNext(newConnectionType)
        return true
    }

    /**
     * Every CONNECTIVITY_ACTION broadcast calls ping, which drops broadcasts that do not change
     * the connection type.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            log(Level.FINE) { "onReceive(): Got Connectivity intent $intent" }
            ping()
        }
    }

    /**
     * Guards against registering twice and against unregistering a receiver that was never
     * registered, which Android rejects with IllegalArgumentException.
     */
    private var connectivityRegistered = false

    private fun observeConnection() {
        if (!connectivityRegistered) {
            context.registerReceiver(
                connectivityReceiver,
                IntentFilter().apply { addAction(ConnectivityManager.CONNECTIVITY_ACTION) }
            )
            connectivityRegistered = true
        }
    }

    private fun unObserveConnection() {
        if (connectivityRegistered) {
            context.unregisterReceiver(connectivityReceiver)
            connectivityRegistered = false
        }
    }

    // Kept as a single instance so that the same listener is registered and unregistered
    private val preferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            preferencesSubject.onNext(preferencesSubject.value!!)
        }

    /**
     * The listener re-emits preferencesSubject's current value rather than a new one, so
     * subscribers are told that something changed. This requires the subject to already hold a
     * value, or the !! throws NullPointerException.
     */
    private var preferencesRegistered = false

    private fun observePreferences() {
        if (!preferencesRegistered) {
            // Android holds preference listeners only weakly, so the listener must stay referenced
            // by this object for as long as it is registered.
            PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener)
            preferencesRegistered = true
        }
    }

    private fun unObservePreferences() {
        if (preferencesRegistered) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
            preferencesRegistered = false
        }
    }

    /**
     * Emits through l10nSubject only when the recomputed value differs from the current l10n under
     * ==, so repeated locale broadcasts with no real change emit nothing.
     */
    fun updateLocale() {
        val newLocale = getL10N()

        if (newLocale == l10n) {
            return
        }

        log(Level.FINE) { "onReceive(): New locale change from $l10n to $newLocale" }

        l10nSubject.onNext(newLocale)
    }

    private val localeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            log(Level.FINE) { "onReceive(): Got Connectivity intent $intent" }
            updateLocale()
        }
    }

    private var localeRegistered = false

    private fun observeLocale() {
        if (!localeRegistered) {
            context.registerReceiver(
                localeReceiver,
                IntentFilter().apply { addAction(Intent.ACTION_LOCALE_CHANGED) }
            )
            localeRegistered = true
        }
    }

    private fun unObserveLocale() {
        if (localeRegistered) {
            context.unregisterReceiver(localeReceiver)
            localeRegistered = false
        }
    }

    /**
     * The context can implement this interface to choose which sources startMonitoring registers.
     * Each flag is read once per startMonitoring call.
     */
    interface MonitoringOptionsProvider {
        fun getMonitorNetwork(): Boolean
        fun getMonitorLocale(): Boolean
        fun getMonitorPreferences(): Boolean
        fun getMonitorPosition(): Boolean
    }

    /**
     * When the context does not implement MonitoringOptionsProvider, the elvis branch builds a
     * lambda and invokes it immediately, registering all four sources. The let branch ends in a
     * Unit-valued if, so the fallback never runs once let has run. Receivers and the listener are
     * guarded by flags, but observeLocation subscribes again on each call.
     */
    override fun startMonitoring() {
        super.startMonitoring()
        (context as? MonitoringOptionsProvider)?.let { optionsProvider ->
            if (optionsProvider.getMonitorNetwork()) {
                observeConnection()
            }
            if (optionsProvider.getMonitorLocale()) {
                observeLocale()
            }
            if (optionsProvider.getMonitorPreferences()) {
                observePreferences()
            }
            if (optionsProvider.getMonitorPosition()) {
                observeLocation()
            }
        } ?: {
            observeConnection()
            observeLocale()
            observePreferences()
            observeLocation()
        }()
    }

    override fun stopMonitoring() {
        super.stopMonitoring()
        unObserveConnection()
        unObserveLocale()
        unObservePreferences()
    }

    override fun decypher(encodedKey: String, cypherKey: String): String =
        OpenSSLUtils.decypher(encodedKey, cypherKey)

    /**
     * Emits the file each time a file with the same name in its parent directory is closed after
     * writing or is deleted. Events arrive on the FileObserver's own thread. A file without a
     * parent directory yields an Observable that never emits or terminates.
     */
    override fun fileObservable(file: File): Observable<File> =
        Observable.create { emitter ->
            file.parentFile?.apply {
                val configObserver: FileObserver
                try {
                    configObserver = object : FileObserver(
                        absolutePath,
                        FileObserver.CLOSE_WRITE or FileObserver.DELETE
                    ) {
                        override fun onEvent(event: Int, path: String?) {
                            if (path == file.name) {
                                emitter.onNext(file)
                            }
                        }
                    }
                    // Disposing the subscription stops the native watch. A failure while creating
                    // or starting the observer is logged and delivered as onError.
                    emitter.setCancellable { configObserver.stopWatching() }
                    configObserver.startWatching()
                } catch (e: Exception) {
                    LOG.severe(e) { "Error while trying to observe file ${file.absolutePath}" }
                    emitter.onError(e)
                }
            }
        }

    override val buildDeviceId: String
        get() = context.deviceId()

    /**
     * On an emulator, returns the first fixed pair (48.834027, 2.275189) with provider "emulator"
     * and the current time. Otherwise it wraps the fused provider's last known location. A failed
     * task both logs a warning and errors the Single. A successful task with a null result, which
     * happens when no location is known, emits nothing.
     */
    override val defaultLocation: Single<Location>
        get() =
        if (EmulatorDetector.isEmulator()) {
            Single.just(coordinates[0].run { Location(this[0], this[1], "emulator", Instant.now()) })
        } else {
            Single.create { emitter ->
                val locationClient = LocationServices.getFusedLocationProviderClient(context)

                locationClient.lastLocation
                    .addOnCompleteListener {
                        if (it.isSuccessful) {
                            it.result?.let { location ->
                                emitter.onSuccess(
                                    Location(
                                        location.latitude,
                                        location.longitude,
                                        location.provider,
                                        Instant.ofEpochMilli(location.time)
                                    )
                                )
                            }
                        } else {
                            LOG.warning(
                                { "Couldn't retrieve location with result $it" }
                            )
                        }
                    }
                    .addOnFailureListener { emitter.onError(it) }
            }
        }

    companion object {
        /**
         * Latitude and longitude pairs, indexed 0 and 1 respectively, replayed in order on
         * emulators.
         */
        private val coordinates = arrayOf(
            doubleArrayOf(48.834027, 2.275189),
            doubleArrayOf(48.834352, 2.274395),
            doubleArrayOf(48.834578, 2.273215),
            doubleArrayOf(48.834246, 2.272195),
            doubleArrayOf(48.833716, 2.271155),
            doubleArrayOf(48.833243, 2.270254),
            doubleArrayOf(48.832805, 2.269374),
            doubleArrayOf(48.832191, 2.268269)
        )
        /**
         * Requests balanced-power updates every 10 minutes (600000 ms) and accepts them as often
         * as every 5 seconds (5000 ms).
         */
        private val request = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(TimeUnit.MINUTES.toMillis(10))
            .setFastestInterval(TimeUnit.SECONDS.toMillis(5))
    }

    /**
     * On an emulator, pairs the eight coordinates with a 2-minute interval, giving one fake
     * "network" fix at 2, 4, and so on up to 16 minutes. When the array completes, the zip
     * completes. repeat then resubscribes, restarting both the array and the interval, so the next
     * fix comes at 18 minutes.
     */
    private fun observeLocation() {
        if (EmulatorDetector.isEmulator()) {
            Observable.fromArray(*coordinates)
                .zipWith(
                    Observable.interval(2, TimeUnit.MINUTES),
                    BiFunction<DoubleArray, Long, Location> { coordinates, _ ->
                        LOG.fine(
                            { "Faking mock location lat=${coordinates[0]} lon=${coordinates[1]}" }
                        )
                        Location(coordinates[0], coordinates[1], "network", Instant.now())
                    })
                .repeat()
                .subscribe(locationSubject)
        } else {
            // Real updates are mapped to the Location model, with the fix time converted from
            // epoch milliseconds. repeat resubscribes whenever the update stream completes.
            tryOrNull {
                ReactiveLocationProvider(context)
                    .getUpdatedLocation(request)
                    .map { location ->
                        Location(
                            location.latitude,
                            location.longitude,
                            location.provider,
                            Instant.ofEpochMilli(location.time)
                        )
                    }
                    .repeat()
                    .subscribe(locationSubject)
            }
        }
    }
}
