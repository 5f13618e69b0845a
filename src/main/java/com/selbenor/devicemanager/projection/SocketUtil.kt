/*
 * Reads the first lines of an HTTP request from a client socket and turns the path of its GET line
 * into a ProjectionStreamSize. readSocketStreamSize passes each line to getStreamSizeFromLine and
 * returns the first non-null result. Both return null when nothing matches, and read errors are
 * logged rather than thrown.
 */
package com.selbenor.devicemanager.projection

import com.fennevik.common.log.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket
import java.util.logging.Level
import java.util.logging.Logger
import java.util.regex.Pattern

val LOG: Logger = Logger.getLogger(StreamerService::class.java.name)

internal fun Socket.readSocketStreamSize(): ProjectionStreamSize? {
    try {
        // Not closed here, because closing a socket's input stream closes the socket, and
        // StreamerThread still writes to that socket.
        val bufferedReader = BufferedReader(InputStreamReader(getInputStream()))

        var line: String? = bufferedReader.readLine()
        //read max 10 lines if didn't find data, else return
        for (i in 0 until 10 ) {
            // A blank line ends the request headers and null means the stream ended, so either one
            // stops the search.
            if (line.isNullOrEmpty()) {
                break
            }
            // Non-local return: the first line that names a size ends the read and leaves the rest
            // of the request unread.
            line.getStreamSizeFromLine()?.let { return it }
            line = bufferedReader.readLine()
        }
    } catch (e: Exception) {
        if (LOG.isLoggable(Level.SEVERE)) {
            LOG.logp(Level.SEVERE, Log.getLogData(3).className, Log.getLogData(3).toString(), "Socket stream size error " + e.message, e)
        }
    }
    return null


}

internal fun String.getStreamSizeFromLine(): ProjectionStreamSize? {
    if (this.isNotEmpty()) {
        if (this.startsWith("GET")) {

            val pattern = Pattern.compile("GET /(\\S+)")
            val matcher = pattern.matcher(this)
            if (matcher.find()) {
                // Example: for "GET /x/y HTTP/1.1", \S+ stops at the space and captures "x/y", so
                // "x" goes to fromName, whose result, possibly null, is returned.
                return ProjectionStreamSize.fromName(matcher.group(1).split("/")[0])
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(), "no match for: $this")
                }
            }
        }
    }
    // Any line other than a matching GET falls through to here, is logged and yields null.
    if (LOG.isLoggable(Level.FINE)) {
        LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(), this)
    }
    return null
}
