/*
 * Runs the listening side of a screen stream. start launches an AcceptThread with the port,
 * connection limit, listener, shared clients list and image store. stop cancels that thread,
 * cancels every client and clears the store. setBitmap stores a new frame and, if the store
 * accepts it, wakes the client threads so they send it. disconnect cancels the clients from one
 * address. The public methods lock the service, while StreamerThread locks the clients list itself
 * when it removes itself from it.
 */
package com.selbenor.devicemanager.projection

import android.content.Context
import android.graphics.Bitmap
import com.fennevik.common.log.Log
import java.util.logging.Level
import java.util.logging.Logger

class StreamerService(
    private val androidContext: Context,
    private val listener: IStreamerServiceListener,
    private val portNumber: Int,
    private val connectionsLimit: Int
) {

    /**
     * OutputStreamBusiness is used as a value of its own type, so it is an object, and every
     * service shares the one image store.
     */
    private var streamBusiness: OutputStreamBusiness = OutputStreamBusiness

    private var acceptThread: AcceptThread? = null

    /**
     * This same list object is handed to AcceptThread, so additions and removals by other threads
     * land here.
     */
    private val clients = mutableListOf<StreamerThread>()

    @Synchronized
    fun getClientsCount(): Int {
        return clients.size
    }

    val isConnected: Boolean
        get() {
            // False before start and after stop; otherwise it tells whether the accept thread is
            // alive, so one that ended on its own reads as not connected.
            return if (acceptThread != null)
                acceptThread!!.isAlive
            else false
        }

    @Synchronized
    fun start() {
        // A live accept thread means the server already runs, so a second start is ignored, while
        // a dead one is replaced.
        if (acceptThread != null && acceptThread!!.isAlive) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.logp(
                    Level.WARNING,
                    Log.getLogData(3).className, Log.getLogData(3).toString(),
                    "start rejected" )
            }
            return
        }
        if (LOG.isLoggable(Level.WARNING)) {
            LOG.logp(
                Level.WARNING,
                Log.getLogData(3).className, Log.getLogData(3).toString(),
                "launch connect" )
        }

        val thread = AcceptThread(androidContext, portNumber, connectionsLimit, listener, clients, streamBusiness)
        thread.start()
        acceptThread = thread
    }

    @Synchronized
    fun stop() {
        acceptThread?.let {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(),
                    "stop" )
            }
            it.cancel()
            acceptThread = null
        }
        // Runs even when there is no accept thread, so stop also clears clients and the stored
        // image after the accept thread has ended on its own.
        clients.cancelAll()
        streamBusiness.clean()
    }

    @Synchronized
    fun setBitmap(bitmap: Bitmap?) {
        // Clients are woken only when the store accepts the frame; a null bitmap or a false result
        // leaves them on their previous image.
        if (bitmap == null || !streamBusiness.setBitmap(bitmap)) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.logp(
                    Level.WARNING,
                    Log.getLogData(3).className, Log.getLogData(3).toString(),
                    "set bitmap null" )
            }

        } else {
            clients.updateAll()
        }
    }

    @Synchronized
    fun disconnect(ipAddress : String) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.logp(
                Level.FINE,
                Log.getLogData(3).className, Log.getLogData(3).toString(),
                "ScreenCast disconnect=$ipAddress" )
        }     /* For client disconnect request received from client explicitly,
            *  this will close the socket and remove the client from clients list. */
        if (ipAddress.isNotEmpty()) {
            // A copy, taken under the lock that a finishing thread removes itself with.
            for ( streamerThread in synchronized(clients) { clients.toList() }) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.logp(
                        Level.FINE,
                        Log.getLogData(3).className, Log.getLogData(3).toString(),
                        "ScreenCast disconnect=$ipAddress streamerThread= ${streamerThread.ipAddress}" )
                }
                // Matches on the host address string, so every client from that address is
                // cancelled. cancel only signals the thread, which removes itself from clients
                // when it finishes.
                if (ipAddress == streamerThread.ipAddress) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.logp(
                            Level.FINE,
                            Log.getLogData(3).className, Log.getLogData(3).toString(),
                            "Cleaning existing client: $streamerThread" )
                    }
                    streamerThread.cancel()
                }
            }
        }
    }

    companion object {
        val LOG: Logger = Logger.getLogger(StreamerService::class.java.name)
    }
}
