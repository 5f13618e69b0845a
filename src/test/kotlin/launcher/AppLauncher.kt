package launcher

import android.content.ContentResolver
import android.content.Intent
import android.database.ContentObserver
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import backend.BackEnd
import com.fennevik.testing.LocalConnectivityCheck
import com.fennevik.testing.localTls
import com.fennevik.testing.startRequestedService
import com.fennevik.sqoolcommon.tracking.Separator
import com.fennevik.sqoolcommon.tracking.UiReportingItem
import com.selbenor.devicemanager.MainActivity
import com.selbenor.devicemanager.application.DeviceManagerApplication
import com.selbenor.devicemanager.injection.UI_REPORTING_ITEMS_OBSERVABLE
import io.reactivex.Observable
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowBatteryManager

/**
 * Not a test: README's start command runs it. Robolectric hosts the app as a device would: it
 * creates DeviceManagerApplication from the manifest and the DeviceManagerService it starts, beside
 * the back-end stand-in, opens MainActivity and keeps the main looper running until stopped,
 * printing the main screen's status list whenever it changes. It also stands in for the device's
 * radio and battery, which the host lacks: its scans list the access points [ACCESS_POINTS] and
 * its battery is charged at [BATTERY_LEVEL] %; for its home screen, the launcher's favourites
 * provider, whose entries it prints whenever they change; and for the internet's connectivity
 * check, pointed at the back-end stand-in ([LocalConnectivityCheck]).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class, shadows = [AppLauncher.Battery::class, LocalConnectivityCheck::class])
@LooperMode(LooperMode.Mode.PAUSED)
class AppLauncher {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(LauncherFavoritesProvider::class.java, LauncherFavoritesProvider.FAVORITES.authority)
        application.contentResolver.registerContentObserver(LauncherFavoritesProvider.FAVORITES, true, HomeScreen(application.contentResolver))
        shadowOf(application.getSystemService(WifiManager::class.java))
            .setScanResults(ACCESS_POINTS.mapIndexed { i, ssid -> ScanResult().apply { SSID = ssid; BSSID = "02:00:00:00:00:0$i" } })
        BackEnd(8099, tls = localTls()).use {
            startRequestedService(application)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            GlobalContext.get().get<Observable<List<UiReportingItem>>>(UI_REPORTING_ITEMS_OBSERVABLE)
                // The watcher hands on one list that it refills: each is printed as it reads then.
                .map { items -> items.joinToString("\n", "--- status\n") { if (it is Separator) "-".repeat(40) else it.toString() } }
                .distinctUntilChanged()
                .subscribe(::println)
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
        }
    }

    /** Prints the home screen's entries, in the order of their screens and cells, when they change. */
    class HomeScreen(private val resolver: ContentResolver) : ContentObserver(Handler(Looper.getMainLooper())) {
        private var printed = ""

        override fun onChange(selfChange: Boolean) {
            val columns = arrayOf("screen", "cellX", "cellY", "title", "intent", "appWidgetProvider")
            val entries = resolver.query(LauncherFavoritesProvider.FAVORITES, columns, null, null, "screen, cellY, cellX")!!.use { rows ->
                generateSequence { rows.takeIf { it.moveToNext() } }.joinToString("\n", "--- home screen\n") {
                    // A shortcut opens a link or an app; a widget has no intent.
                    val opens = it.getString(4)?.let { intent -> Intent.parseUri(intent, 0).run { dataString ?: component?.packageName } }
                    "screen ${it.getInt(0)}, cell ${it.getInt(1)},${it.getInt(2)}: " +
                        if (opens != null) "${it.getString(3)} ($opens)" else "widget ${it.getString(5)}"
                }
            }
            if (entries != printed) println(entries.also { printed = it })
        }
    }

    /** The device's battery: the host's reports no level. */
    @Implements(BatteryManager::class)
    class Battery : ShadowBatteryManager() {
        @Implementation
        override fun getIntProperty(id: Int) =
            if (id == BatteryManager.BATTERY_PROPERTY_CAPACITY) BATTERY_LEVEL else super.getIntProperty(id)
    }

    companion object {
        val ACCESS_POINTS = listOf("school", "school-guest", "library")
        const val BATTERY_LEVEL = 80
    }
}
