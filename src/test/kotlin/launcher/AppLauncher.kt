package launcher

import android.os.Looper
import backend.BackEnd
import com.fennevik.testing.localTls
import com.fennevik.testing.startRequestedService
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
import org.robolectric.annotation.LooperMode

/**
 * Not a test: README's start command runs it. Robolectric hosts the app as a device would: it
 * creates DeviceManagerApplication from the manifest and the DeviceManagerService it starts, beside
 * the back-end stand-in, opens MainActivity and keeps the main looper running until stopped,
 * printing the main screen's status list whenever it changes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppLauncher {

    @Test
    fun run() {
        BackEnd(8099, tls = localTls()).use {
            startRequestedService(RuntimeEnvironment.getApplication())
            Robolectric.buildActivity(MainActivity::class.java).setup()
            GlobalContext.get().get<Observable<List<UiReportingItem>>>(UI_REPORTING_ITEMS_OBSERVABLE)
                .distinctUntilChanged()
                .subscribe { items -> println(items.joinToString("\n", "--- status\n")) }
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
        }
    }
}
