package com.fennevik.common.android.ssl

import com.fennevik.common.android.utils.sslContextForTrustedCertificatesInDirectory
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import java.util.logging.Level
import javax.net.ssl.SSLSocket

/**
 * Trust comes from the certificates in certsDirectory. Sockets are tunneled only when the
 * http.proxyHost and http.proxyPort system properties name a proxy.
 */
class SslTunnelFactory : DelegatingSSLSocketFactory(
    sslContextForTrustedCertificatesInDirectory(certsDirectory).socketFactory
) {
    private fun getProxyHost(): String? {
        return System.getProperty("http.proxyHost")
    }

    /**
     * A missing or non-numeric port gives -1, which turns tunneling off.
     */
    private fun getProxyPort(): Int = tryOrNull {
        System.getProperty("http.proxyPort")?.toInt()
    } ?: -1


    /**
     * The properties are read for every socket, so a change applies to the next connection.
     */
    override fun configureSocket(sslSocket: SSLSocket): SSLSocket {
        val proxyHost = getProxyHost()
        val proxyPort = getProxyPort()

        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(),
                "Proxying socket with system $proxyHost:$proxyPort", null as Throwable?)
        }

        // Tunneling needs both a non-empty host and a positive port; otherwise the plain socket is
        // returned.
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
