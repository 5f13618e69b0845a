package com.selbenor.devicemanager.projection

import android.content.Context
import capture.ScreenCapture
import com.google.gson.Gson
import com.selbenor.devicemanager.status.ProjectionDeviceEvent
import com.selbenor.devicemanager.status.StatusEvent
import com.selbenor.devicemanager.utils.isScreenOn
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

/**
 * The "projection" command handler: `start` opens the streaming server (arguments `port` and
 * `limit`, both optional), `stop` closes it, `info` tells its state and `disconnect` drops the
 * clients of an `address`. While it runs the screen is captured every second and streamed; before
 * the first capture, and while there is no screen to capture, the clients get the initialized and
 * the disabled images. Projection on and off go to the status events and the projection events.
 */
class ProjectionManager(
    private val context: Context,
    private val gson: Gson,
    private val statusEventObserver: Observer<StatusEvent<*>>,
    private val projectionEventObserver: Observer<ProjectionImageEventOn>
) : CommandHandler, IStreamerServiceListener {
    override val command = "projection"

    data class StartArguments(val port: Int? = null, val limit: Int? = null)
    data class AddressArgument(val address: String)

    private val screen = ScreenCapture(context)
    private val width = context.resources.displayMetrics.widthPixels
    private val height = context.resources.displayMetrics.heightPixels
    private val images = DrawableToBitmapConverter(context, width, height)
    private var service: StreamerService? = null
    private var capture: Disposable? = null
    private val info = ProjectionInfo()

    override fun handleCommand(command: Command): Maybe<*> = when (command.command.lowercase()) {
        "start" -> Maybe.fromCallable {
            val arguments = command.arguments?.let { gson.fromJson(it, StartArguments::class.java) } ?: StartArguments()
            start(arguments.port ?: DEFAULT_PORT, arguments.limit ?: DEFAULT_CONNECTIONS_LIMIT)
        }
        "stop" -> Maybe.fromCallable { stop() }
        "info" -> Maybe.fromCallable { info() }
        "disconnect" -> command.withArguments(gson, AddressArgument::class.java) {
            service?.disconnect(it.address)
            Maybe.just("ok")
        }
        else -> Maybe.just("Unknown command ${command.command}")
    }

    @Synchronized
    private fun start(port: Int, limit: Int): ProjectionInfo {
        stop()
        service = StreamerService(context, this, port, limit).apply {
            start()
            setBitmap(images.initializedBitmap)
        }
        capture = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { service?.setBitmap(screen.capture(width, height) ?: images.disabledBitmap) }
        info.url = "https://$address:$port/"
        info.error = "none"
        statusEventObserver.onNext(ProjectionDeviceEvent(info.url))
        projectionEventObserver.onNext(ProjectionImageEventOn(true))
        return info()
    }

    @Synchronized
    private fun stop(): ProjectionInfo {
        service?.let {
            capture?.dispose()
            it.stop()
            service = null
            info.url = ""
            statusEventObserver.onNext(ProjectionDeviceEvent(""))
            projectionEventObserver.onNext(ProjectionImageEventOn(false))
        }
        return info()
    }

    private fun info() = info.copy(screenOn = isScreenOn(context))

    private val address
        get() = NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: "localhost"

    override fun onClientConnected() = Unit

    override fun onClientDisconnected() = Unit

    override fun onServerError() {
        info.error = "port in use"
        stop()
    }

    companion object {
        const val DEFAULT_PORT = 8443
        const val DEFAULT_CONNECTIONS_LIMIT = 4
    }
}
