package com.selbenor.devicemanager.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selbenor.devicemanager.DeviceManagerService
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.authentication.AuthenticationManager
import com.selbenor.devicemanager.configuration.ConfigurationUnitsManager
import com.selbenor.devicemanager.injection.PLATFORM_EVENT_OBSERVER
import com.selbenor.devicemanager.model.PlatformEvent
import com.fennevik.common.log.Log
import io.reactivex.Observer
import java.util.logging.Level
import java.util.logging.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Base broadcast event receiver.
 */
open class BaseBroadcastReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Resolved lazily on first read, so the boot branch only has to touch this property to create
     * the instance.
     */
    private val authenticationManager: AuthenticationManager by inject()

    val configurationUnitsManager: ConfigurationUnitsManager by inject()

    private val annoyUserManager: AnnoyUserManager by inject()

    val platformEventObserver: Observer<PlatformEvent> by inject(PLATFORM_EVENT_OBSERVER)

    /**
     * Order: action-specific work, then the service start, then manageBroadcast. Every action
     * reaches manageBroadcast, including unmatched or null ones; a null context only skips the
     * service start.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // The guard skips building log data unless FINE is enabled.
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(),
                "Received intent ${intent?.action}...", null as Throwable?)
        }
        when(intent?.action) {
            // Respond to boot completed and shutdown events.
            Intent.ACTION_BOOT_COMPLETED -> {
                // Accessing the authentication manager makes it get created.
                authenticationManager
            }
            Intent.ACTION_SHUTDOWN -> {
                // Runs before the service start and before the shutdown event is emitted.
                annoyUserManager.removeLockScreenIfParameterIsBlocked()
            }
            else -> {
                // Nothing to do.
            }
        }

        if (LOG.isLoggable(Level.FINER)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINER, logData.className, logData.toString(), "Starting service...", null as Throwable?)
        }
        // Start the device manager service.
        context?.startService(Intent(context, DeviceManagerService::class.java))

        if (LOG.isLoggable(Level.FINER)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINER, logData.className, logData.toString(), "Managing broadcast...", null as Throwable?)
        }
        // The methods to manage the broadcast event.
        manageBroadcast(context, intent)
    }

    /**
     * The implementation of this method has to create a [PlatformEvent] starting from the device context, the [Context]
     * and [Intent] as arguments.
     *
     * @param context Broadcast event context.
     * @param intent Broadcast event intent.
     */
    protected open fun manageBroadcast(context: Context?, intent: Intent?) {
        // Emits one event per broadcast, even when intent is null.
        platformEventObserver.onNext(PlatformEvent(intent))
    }

    companion object {

        /**
         * Class logger
         */
        val LOG: Logger = Logger.getLogger(BaseBroadcastReceiver::class.java.name)
    }

}
