/*
 * Wraps another SSLSocketFactory so that subclasses can adjust or replace every socket it creates.
 * Each createSocket overload forwards its arguments to the delegate, casts the result to SSLSocket
 * and passes it through configureSocket, and the cipher suite queries are forwarded unchanged.
 */
package com.fennevik.common.android.ssl

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

open class DelegatingSSLSocketFactory(
    protected val delegate: SSLSocketFactory,
) : SSLSocketFactory() {

    /**
     * The cast expects the delegate to return an SSLSocket even when unconnected; any other Socket
     * type raises ClassCastException here.
     */
    override fun createSocket(): SSLSocket = configureSocket(delegate.createSocket() as SSLSocket)

    override fun createSocket(host: String, port: Int): SSLSocket = configureSocket(delegate.createSocket(host, port) as SSLSocket)

    override fun createSocket(host: String, port: Int, localAddress: InetAddress, localPort: Int): SSLSocket = configureSocket(delegate.createSocket(host, port, localAddress, localPort) as SSLSocket)

    override fun createSocket(host: InetAddress, port: Int): SSLSocket = configureSocket(delegate.createSocket(host, port) as SSLSocket)

    override fun createSocket(host: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): SSLSocket = configureSocket(delegate.createSocket(host, port, localAddress, localPort) as SSLSocket)

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): SSLSocket = configureSocket(delegate.createSocket(socket, host, port, autoClose) as SSLSocket)

    /**
     * Called once for each created socket; the base version returns the same instance, and
     * subclasses may return a wrapper instead.
     */
    @Throws(IOException::class)
    protected open fun configureSocket(sslSocket: SSLSocket): SSLSocket = sslSocket
}
