/*
 * Serves one client a multipart/x-mixed-replace HTTP stream of JPEG images. The requested size is
 * read from the socket at construction. run then writes the header and loops, waiting on lock
 * until update or cancel sets newJpeg, and each time sends the latest stored image rescaled and
 * recompressed for that size. newJpeg and running are set by other threads under lock and read by
 * the loop. When the loop ends, the stream and socket are closed, the thread removes itself from
 * the shared clients list, and the listener is notified.
 */
package com.selbenor.devicemanager.projection

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.fennevik.common.log.Log
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.net.SocketException
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.max
import kotlin.math.roundToInt

class StreamerThread(
    private val socket: Socket,
    private val listener: IStreamerServiceListener,
    private val clients: MutableList<StreamerThread>,
    private val streamBusiness: OutputStreamBusiness?
) : Thread() {

    /**
     * Read in the constructor on the creating thread, so construction blocks until the request
     * lines arrive; null when no line named a size.
     */
    private val size: ProjectionStreamSize? = socket.readSocketStreamSize()
    internal val ipAddress: String = socket.inetAddress.hostAddress
    /**
     * Starts true so the first pass sends an image without waiting for an update.
     */
    private var newJpeg = true
    /**
     * Volatile because run checks it outside lock at the top of each pass.
     */
    @Volatile
    private var running = true
    /**
     * A java.lang.Object is used because Kotlin's Any exposes no wait or notify.
     */
    private var lock = java.lang.Object()

    override fun toString(): String {
        return "StreamerThread, running=$running, ipAddress: $ipAddress, size: $size"
    }

    @Synchronized
    override fun start() {
        super.start()
        try {
            // Thread.sleep pauses the caller, not the new thread, for DELAY_START milliseconds
            // before the forced first update; an interrupt skips that update.
            sleep(DELAY_START.toLong())
        } catch (e: InterruptedException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.logp(
                    Level.SEVERE,
                    Log.getLogData(3).className, Log.getLogData(3).toString(),
                    "delayed start", e
                )
            }
            return
        }
        update()
    }

    internal fun hasSize(): Boolean {
        return size != null
    }

    internal fun update() {
        synchronized(lock) {
            newJpeg = true
            lock.notify()
        }
    }

    internal fun cancel() {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.logp(
                Level.FINE,
                Log.getLogData(3).className, Log.getLogData(3).toString(),
                "cancel: ${size!!}"
            )
        }
        // Set under the lock before the wake-up, so the thread sees it before it waits again.
        synchronized(lock) {
            // newJpeg is set too so that the wait ends; the thread then sends one more frame
            // before the running check ends the loop.
            running = false
            newJpeg = true
            lock.notify()
        }
    }

    override fun run() {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.logp(
                Level.FINE,
                Log.getLogData(3).className, Log.getLogData(3).toString(),
                "StreamerThread for " + ipAddress + ", size: " + size.toString()
            )
        }
        var dataOutputStream: DataOutputStream? = null
        try {
            DataOutputStream(socket.getOutputStream()).also {
                dataOutputStream = it
                // The header already ends with the first boundary, so each part from writeNewImage
                // follows a boundary and closes with the next one.
                it.writeBytes(HTTP_HEADER)
                it.flush()
                // isConnected only reports that the socket was once connected, so a client that
                // has gone away is usually noticed through a failing write.
                while (!currentThread().isInterrupted && socket.isConnected) {
                    if (!running) {
                        break
                    }
                    synchronized(lock) {
                        // Loops to guard against spurious wake-ups, and waiting releases lock so
                        // that update and cancel can enter.
                        while (!newJpeg) {
                            lock.wait()
                        }

                        val byteArrayOutputStream: ByteArrayOutputStream? = streamBusiness?.stream
                        val bytes: ByteArray
                        val bytesSize: Int
                        val bytesTimeMillis: Long
                        if (byteArrayOutputStream != null) {
                            // Read under the lock that the new image is written with, so the
                            // bytes are one whole image.
                            bytes = synchronized(streamBusiness!!) { byteArrayOutputStream.toByteArray() }
                            bytesSize = bytes.size
                            bytesTimeMillis = System.currentTimeMillis()
                            // newJpeg stays true when there is no stream, so the next pass does
                            // not wait.
                            newJpeg = false
                        } else {
                            bytes = ByteArray(0)
                            bytesSize = 0
                            bytesTimeMillis = 0
                            if (LOG.isLoggable(Level.WARNING)) {
                                LOG.logp(
                                    Level.WARNING,
                                    Log.getLogData(3).className, Log.getLogData(3).toString(),
                                    "no data for size=" + size + ", running=" + running
                                )
                            }
                        }

                        // Written while holding lock, so update and cancel block until the whole
                        // part has been sent.
                        writeNewImage(it, bytes, bytesSize, bytesTimeMillis)
                    }
                }
            }
        } catch (e: SocketException) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.logp(
                    Level.FINE,
                    Log.getLogData(3).className, Log.getLogData(3).toString(),
                    "closed socket, size=${size!!}"
                )
            }
        } catch (e: IOException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.logp(
                    Level.SEVERE,
                    Log.getLogData(3).className, Log.getLogData(3).toString(),
                    "error, size=${size!!}", e
                )
            }
        } catch (e: InterruptedException) {
            //no log
        } finally {
            closeStreamerThread(dataOutputStream)
        }
    }

    /**
     * Writes one part of the multipart stream: the latest image at the client's size and quality,
     * then the boundary.
     */
    private fun writeNewImage(out: DataOutputStream, bytes: ByteArray, bytesSize: Int, bytesTimeMillis: Long) {
        // decodeByteArray returns null for empty or undecodable bytes; those bytes are then sent
        // unchanged, which gives a zero-length part when there was no stream.
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytesSize)?.let { full ->
            val scale = size!!.scale
            // Example: with scale 0.5, a 1080x1920 image becomes 540x960, and max(1, …) keeps each
            // side of a tiny image at least 1 pixel.
            val scaled = Bitmap.createScaledBitmap(full, max(1, (full.width * scale).roundToInt()), max(1, (full.height * scale).roundToInt()), true)
            ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, size.quality, it) }.toByteArray()
        } ?: bytes.copyOf(bytesSize)
        // Content-Length is the size of the recompressed image, and X-Timestamp is the read time
        // in epoch milliseconds, or 0 when there was no image.
        out.writeBytes("Content-Type: image/jpeg\r\nContent-Length: ${image.size}\r\nX-Timestamp: $bytesTimeMillis\r\n\r\n")
        out.write(image)
        out.writeBytes(BOUNDARY_LINES)
        out.flush()
    }

    private fun closeStreamerThread(dataOutputStream: DataOutputStream?) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.logp(Level.FINE,
                Log.getLogData(3).className, Log.getLogData(3).toString(),
                "finishing, size=${size!!}"
            )
        }
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close()
            } catch (e: IOException) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    LOG.logp(
                        Level.SEVERE,
                        Log.getLogData(3).className, Log.getLogData(3).toString(),
                        "socket stream close ", e
                    )
                }
            }

        }
        try {
            // Closing the socket as well covers runs that failed before the output stream existed.
            socket.close()
        } catch (e: IOException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.logp(
                    Level.SEVERE,
                    Log.getLogData(3).className, Log.getLogData(3).toString(),
                    "socket close ", e
                )
            }
        } finally {
            // Set even when close throws, so toString reports the thread as stopped.
            running = false
        }

        synchronized(clients) {
            clients.remove(this)
            if (LOG.isLoggable(Level.FINE)) {
                LOG.logp(
                    Level.FINE,
                    Log.getLogData(3).className, Log.getLogData(3).toString(),
                    "clients count = " + clients.size
                )
            }

        }
        // The listener is locked during the callback, so callbacks from several finishing clients
        // run one at a time.
        synchronized(listener) {
            listener.onClientDisconnected()
        }
    }

    companion object {
        private const val BOUNDARY = "--gc0p4Jq0M2Yt08jU534c0p--"
        /**
         * Follows each image: the CRLF ends the part body, then the boundary line opens the next
         * part.
         */
        internal const val BOUNDARY_LINES = "\r\n$BOUNDARY\r\n"
        private const val HTTP_HEADER = "HTTP/1.0 200 OK\r\nServer: ScreenCaster Acme?\r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0\r\nCache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\nPragma: no-cache\r\nAccess-Control-Allow-Origin:*\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n" + BOUNDARY + "\r\n"
        private const val DELAY_START = 1200

        private val LOG = Logger.getLogger(StreamerThread::class.java.name)
    }
}
