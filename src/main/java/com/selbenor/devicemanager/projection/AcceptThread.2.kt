package com.selbenor.devicemanager.projection

import com.fennevik.common.log.Log
import java.io.IOException
import java.net.Socket
import java.util.logging.Level

/**
 * Connection: close and the no-cache headers tell the client to drop the socket and keep no copy
 * of this reply.
 */
const val HTTP_RESPONSE_INVALID = "HTTP/1.0 200 OK\r\nServer: ScreenCaster Fennevik?\r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0\r\nCache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\nPragma: no-cache\r\nAccess-Control-Allow-Origin:*\r\nContent-Type: text/html; \r\n\r\n<html><body>Invalid Request</html></body>\r\n"

@Synchronized
fun MutableList<StreamerThread>.cancelAll() {
    // Iterates under the list's own lock; code changing the list elsewhere must hold that lock
    // too, or this loop can throw ConcurrentModificationException.
    synchronized(this) {
        for (client in this) {
            client.cancel()
        }
    }
}

fun MutableList<StreamerThread>.updateAll() {
    synchronized(this) {
        for (client in this) {
            client.update()
        }
    }
}

// close the client with a 0-index
fun MutableList<StreamerThread>.removeOldClients(connectionsLimit: Int) {
    // Drops the oldest clients (index 0) first until at most connectionsLimit remain; zero or a
    // negative limit removes all.
    while (size > connectionsLimit) {
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "remove client at 0", null as Throwable?)
        }
        val tempClient = removeAt(0)
        tempClient.cancel()
    }
}

// close socket after notifying client
fun Socket.sendErrorToClient() {
    // Close runs in finally, so the socket is closed even when the write fails; both failures are
    // only logged.
    try {
        try {
            val os = getOutputStream()
            os.write(HTTP_RESPONSE_INVALID.toByteArray())
        } catch (e: Exception) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), e.localizedMessage, null as Throwable?)
            }
        }
    } finally {
        try {
            close()
        } catch (ex: IOException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), ex.localizedMessage, null as Throwable?)
            }
        }

    }
}

const val PKCS12_FILENAME = "keystore.pfx"
