package com.fennevik.common.android.ssl

import com.fennevik.common.log.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.logging.Level
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Reaches the remote host through an HTTP CONNECT tunnel, then layers TLS from factory over that
 * tunnel.
 */
internal class ProxySSLSocket(
    private val tunnelHost: String,
    private val tunnelPort: Int,
    delegate: SSLSocket,
    private val factory: SSLSocketFactory,
) : DelegatingSSLSocket(delegate) {
    override fun connect(remoteAddr: SocketAddress, timeout: Int) {
        // Only InetSocketAddress is accepted; any other SocketAddress throws ClassCastException.
        val inet = remoteAddr as InetSocketAddress
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(),
                "Proxying to ${inet.hostName}:${inet.port} through $tunnelHost:$tunnelPort with timeout $timeout",
                null as Throwable?)
        }

        // This constructor connects at once, without the timeout. soTimeout then bounds each read
        // during the CONNECT exchange.
        Socket(tunnelHost, tunnelPort).apply {
            keepAlive = true
            soTimeout = timeout
            // The tunnel has to be open before TLS is layered on it, because the TLS handshake
            // travels through the proxy. A refused tunnel closes its socket.
            try {
                doTunnelHandshake(inet.hostName, inet.port)
            } catch (e: Exception) {
                close()
                throw e
            }
            // With autoClose true, closing the TLS socket closes the tunnel socket too. This
            // replaces the delegate passed to the constructor.
            delegate = factory.createSocket(this, inet.hostName, inet.port, true) as SSLSocket
        }

        // The TLS socket is a separate object from the tunnel socket, so the options are set on it
        // again.
        delegate.apply {
            soTimeout = timeout
            keepAlive = true
            addHandshakeCompletedListener { event ->
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(),
                        "Handshake finished!\n\t CipherSuite: ${event.cipherSuite}" +
                                "\n\t SessionId ${event.session}" +
                                "\n\t PeerHost ${event.session.peerHost}",
                        null as Throwable?)
                }
            }
        }
    }
}
