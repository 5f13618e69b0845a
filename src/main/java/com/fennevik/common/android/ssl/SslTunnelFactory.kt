/*
 * Creates TLS sockets that trust the certificates in a per-user directory and, when the
 * http.proxyHost and http.proxyPort system properties are set, wraps each socket in
 * ProxySSLSocket. The directory path is computed once, when the file loads, from the user id that
 * UserHandle.myUserId returns through reflection. When such a socket connects, doTunnelHandshake
 * sends an HTTP CONNECT request. It reads the proxy reply up to the blank line and accepts the
 * tunnel if the status line contains "200".
 */
package com.fennevik.common.android.ssl

import android.os.Environment
import android.os.UserHandle
import com.fennevik.common.android.utils.sslContextForTrustedCertificatesInDirectory
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.reflect.Method
import java.net.Socket
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.SSLSocket

class SslTunnelFactory : DelegatingSSLSocketFactory(
    sslContextForTrustedCertificatesInDirectory(certsDirectory).socketFactory
) {
    private fun getProxyHost(): String? {
        return System.getProperty("http.proxyHost")
    }

    /**
     * A missing property gives null and therefore -1, which configureSocket treats as having no
     * proxy.
     */
    private fun getProxyPort(): Int = tryOrNull {
        System.getProperty("http.proxyPort")?.toInt()
    } ?: -1


    override fun configureSocket(sslSocket: SSLSocket): SSLSocket {
        val proxyHost = getProxyHost()
        val proxyPort = getProxyPort()

        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(),
                "Proxying socket with system $proxyHost:$proxyPort", null as Throwable?)
        }

        // Both parts are needed: a host with port -1 returns sslSocket unchanged. The delegate
        // factory is handed on so the proxy socket can later layer TLS over its tunnel socket.
        return if (!proxyHost.isNullOrEmpty() && proxyPort > 0) {
            com.fennevik.common.android.ssl.ProxySSLSocket(
                proxyHost,
                proxyPort,
                sslSocket,
                delegate
            )
        } else sslSocket
    }
}

internal val LOG = Logger.getLogger("MQTTTunnelFactory")

internal val userHandleClass: Class<*> = UserHandle::class.java

internal val userIdMethod: Method = userHandleClass.getMethod("myUserId")

/**
 * The method is static, so it is invoked with a null receiver.
 */
internal val userId = userIdMethod.invoke(null) as Int

/**
 * For example, user id 0 resolves to misc/user/0/cacerts-added under the data directory.
 */
internal val certsDirectory: File = Environment.getDataDirectory().resolve("misc/user/$userId/cacerts-added")

@Throws(IOException::class)
internal fun Socket.doTunnelHandshake(host: String, port: Int) {
    if (LOG.isLoggable(Level.FINE)) {
        val logData = Log.getLogData(3)
        LOG.logp(Level.FINE, logData.className, logData.toString(),
            "Establishing tunnel to $host:$port", null as Throwable?)
    }
    val out = outputStream
    val targetHost = "$host:$port"
    val request = "CONNECT $targetHost HTTP/1.1\nUser-Agent: Fennevik_Session_MQTT_Client\r\n\r\n"
    val asciiRequest = try {
        request.toByteArray(charset("ASCII7"))
    } catch (e: UnsupportedEncodingException) {
        null
    }
    val requestBytes = asciiRequest ?: request.toByteArray(Charsets.UTF_8)
    out.apply {
        write(requestBytes)
        flush()
    }

    // Read the proxy reply up to the empty line, keeping only the status line
    val replyBuf = ByteArray(200)
    // The loop ends after lineLimit consecutive '\n' bytes, ignoring '\r'. For "HTTP/1.1 200
    // OK\r\n\r\n", the first '\n' ends the status line and sets newline to 1, and the next '\n'
    // makes it 2.
    var newline = 0
    var lineLimit = 2
    var replyLen = 0
    var headerDone = false
    val `in` = inputStream
    while (newline < lineLimit) {
        val b = `in`.read()
        if (b < 0) {
            throw IOException("Unexpected EOF from proxy")
        }
        if (b == '\n'.code) {
            headerDone = true
            newline++
        } else if (b != '\r'.code) {
            // Only bytes before the first '\n' are kept, capped at the buffer's 200 bytes; extra
            // bytes are dropped.
            if (!headerDone && replyLen < 200) {
                replyBuf[replyLen++] = b.toByte()
            }
            newline = 0
        }
    }

    val reply = try {
        String(replyBuf, 0, replyLen, charset("ASCII7"))
    } catch (e: UnsupportedEncodingException) {
        String(replyBuf, 0, replyLen, Charsets.UTF_8)
    }
    println("reply str : $reply")
    val tunnelOK =
        reply.lowercase().contains("200")
    if (!tunnelOK) {
        // ProxySSLSocket catches this, closes the tunnel socket and rethrows.
        throw IOException("Unable to tunnel through $inetAddress:$port." +
                    "  Proxy returns \"$reply\"")
        }

    LOG.info("tunnel ssl handshake successful")
}
