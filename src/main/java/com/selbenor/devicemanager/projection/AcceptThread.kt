/*
 * Runs a TLS server on its own thread that wraps each accepted connection in a StreamerThread held
 * in a list it shares with those threads. run() first probes the port with a plain socket, then
 * builds an SSLContext from the bundled PKCS12 asset and binds, and loops on accept until it is
 * interrupted, cancelled or has no socket. Each accepted socket passes through addNewClient, which
 * cancels any client from the same IP, starts the new one, appends it and trims the list to
 * connectionsLimit. Changes to the list happen under synchronized(clients), and rejected sockets
 * get a fixed HTTP reply before being closed.
 */
package com.selbenor.devicemanager.projection

import android.content.Context
import android.os.Build

import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull

import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.logging.Level
import java.util.logging.Logger

import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

/**
 * Accepts TLS connections from streaming clients and starts a StreamerThread
 * for each accepted client.
 */
class AcceptThread(
    private val androidContext: Context,
    private val portNumber: Int,
    private val connectionsLimit: Int,
    private val listener: IStreamerServiceListener,
    private val clients: MutableList<StreamerThread>,
    private val streamBusiness: OutputStreamBusiness?
) : Thread() {
    companion object {
        private val LOG = Logger.getLogger(AcceptThread::class.java.name)
    }

    /**
     * Set true when run() starts and false by cancel(); the accept loop and the check after accept
     * both read it, so a socket accepted after cancellation is answered with an error instead of
     * being streamed to.
     */
    private var running = false
    /**
     * Stays null until the TLS socket is bound, and is reset to null once closed; a null value
     * also ends the accept loop.
     */
    private var serverSocket: ServerSocket? = null

    init {
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(
                Level.FINE,
                logData.className,
                logData.toString(),
                "AcceptThread on port $portNumber"
            )
        }
    }

    /**
     * Builds a fresh SSLContext on every call, which reads the keystore asset again.
     */
    private fun getServerSocketFactory(): SSLServerSocketFactory {
        val sslContext = initSslContext(androidContext)
        return sslContext.serverSocketFactory
    }

    /**
     * Stops accepting clients and closes the server socket
     */
    internal fun cancel() {
        // Cleared before closing, so that when the blocked accept fails because of the close, the
        // loop in run() sees running false and exits.
        running = false
        serverSocket?.apply {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(), "closing server...")
            }
            try {
                close()
            } catch (e: IOException) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.SEVERE, logData.className, logData.toString(),
                        "server mSocket close error", e)
                }
            }
            // Nulling it here makes the closeServerSocket() call at the end of run() a no-op and
            // stops the loop.
            serverSocket = null
        }
    }

    /**
     * Binds and at once closes a plain socket on the port; any IOException, such as the port
     * already being bound, yields false.
     */
    private fun isPortAvailable(port: Int): Boolean {
        try {
            ServerSocket(port).use { return true }
        } catch (e: IOException) {
            return false
        }
    }

    /**
     * Accepts clients until the thread is interrupted or cancelled, then
     * closes the server socket and all clients.
     */
    override fun run() {
        running = true
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Start server socket")
        }
        // If this fails, serverSocket stays null and there is nothing to accept.
        createServerSocket()
        // Each pass blocks in accept, so the conditions are only re-checked after a client arrives
        // or accept fails.
        while(!currentThread().isInterrupted && running && serverSocket != null) {
            connectNewClient()
        }
        // Runs on every exit from the loop, so all streaming clients are cancelled once the server
        // stops.
        closeServerSocket()
        clients.cancelAll()
    }

    private fun initSslContext(ctx : Context): SSLContext {
        // Only TLSv1.2 is requested from the platform provider.
        val context = SSLContext.getInstance("TLSv1.2")
        // The asset is opened separately for keys and for trust because each create method closes
        // its stream with use.
        val keyManagers = createKeyManagers(
            ctx.assets.open("keystore.pfx"),
            "",
            ""
        )
        val trustManagers = createTrustManagers(
            ctx.assets.open("keystore.pfx"),
            ""
        )
        // SecureRandom.getInstanceStrong exists only from API 26, so older devices fall back to
        // the default generator.
        val secureRandom = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            SecureRandom.getInstanceStrong() else SecureRandom()
        context.init(keyManagers, trustManagers, secureRandom)
        return context
    }

    @Throws(
        KeyStoreException::class,
        IOException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        UnrecoverableKeyException::class
    )
    fun createKeyManagers(keyStoreIS: InputStream?, keystorePassword: String,
                          keyPassword: String): Array<KeyManager> {
        // The stream is closed by use whether or not load succeeds, so a caller must pass a new
        // stream each time.
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreIS.use {
            keyStore.load(keyStoreIS, keystorePassword.toCharArray())
        }
        val keyDecryptionFactory = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm()
        )
        // This password unlocks the private keys inside the store, separately from the store
        // password used for load.
        val cs: CharArray? = keyPassword.toCharArray()
        keyDecryptionFactory.init(keyStore, cs)
        return keyDecryptionFactory.keyManagers
    }

    @Throws(
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        IOException::class
    )
    /**
     * Builds trust managers from the certificates in the same PKCS12 store; the store stream is
     * closed after loading.
     */
    fun createTrustManagers(trustStoreIS: InputStream?, keystorePassword: String): Array<TrustManager> {
        val trustStore: KeyStore = KeyStore.getInstance("PKCS12")
        trustStoreIS.use {
            trustStore.load(trustStoreIS, keystorePassword.toCharArray())
        }
        val trustFactory: TrustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        trustFactory.init(trustStore)
        return trustFactory.trustManagers
    }

    /**
     * serverSocket is only assigned when both the SSL setup and the bind succeed; a failure leaves
     * it null, so run() closes nothing and just cancels the clients.
     */
    private fun createServerSocket() {
        if(isPortAvailable(portNumber)) {
            tryOrNull {
                val socketFactory = getServerSocketFactory()
                serverSocket = socketFactory.createServerSocket(portNumber)
            }
        } else {
            // The listener is told of the busy port, and run() then ends without accepting
            // anything.
            listener.onServerError()
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.SEVERE, logData.className, logData.toString(),
                    "Port $portNumber is already in use"
                )
            }
        }
    }

    /**
     * Closing errors are ignored and the field is nulled either way, so a second call does
     * nothing.
     */
    private fun closeServerSocket() {
        if(serverSocket != null) {
            if (LOG.isLoggable(Level.FINE)) {
                var logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(), "closing server...")
            }
            tryOrNull {
                serverSocket!!.close()
            }
            serverSocket = null
        }
    }

    /**
     * Accept a new client
     */
    private fun connectNewClient() {
        try {
            if (LOG.isLoggable(Level.FINE)) {
                var logData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE, logData.className, logData.toString(),
                    "launch server socket accept"
                )
            }
            // Blocks until a client connects or the socket is closed by cancel().
            serverSocket?.let {
                it.accept()?.let { socket: Socket ->
                    if (running) {
                        if(LOG.isLoggable(Level.FINE)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(
                                Level.FINE, logData.className, logData.toString(),
                                "Socket accepted"
                            )
                        }
                        addNewClient(StreamerThread(socket, listener, clients, streamBusiness), socket)
                    } else {
                        socket.sendErrorToClient()
                        if (LOG.isLoggable(Level.WARNING)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(Level.WARNING, logData.className, logData.toString(),
                                "error: socket=$socket, running=$running")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (LOG.isLoggable(Level.WARNING)) {
                var logData = Log.getLogData(3)
                LOG.logp(Level.WARNING, logData.className, logData.toString(),
                    "accept error ${e.message}")
            }
        }
    }

    /**
     * Order matters: an old client from the same IP is cancelled before the new one starts, and
     * the list is trimmed inside the same lock as the append so its size never stays above the
     * limit for other threads.
     */
    private fun addNewClient(client: StreamerThread, socket: Socket) {
        if(LOG.isLoggable(Level.FINE)) {
            var logData = Log.getLogData(3)
            LOG.logp(
                Level.FINE,
                logData.className,
                logData.toString(),
                "add socket, running=$running, client=$client"
            )
        }
        // When hasSize() is false the client thread is never started or listed; its socket gets
        // the error reply and is closed.
        if(client.hasSize()) {
            disconnect(client.ipAddress)
            if (LOG.isLoggable(Level.FINE)) {
                var logData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE, logData.className, logData.toString(),
                    "start client: $client"
                )
            }
            client.start()
            synchronized(clients) {
                clients.add(client)
                if (LOG.isLoggable(Level.FINE)) {
                    var logData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "add client ${clients.size}"
                    )
                }
                clients.removeOldClients(connectionsLimit)
            }
            // The callback runs under the listener's own monitor, so calls from different threads
            // do not overlap.
            synchronized(listener) {
                listener.onClientConnected()
            }
        } else {
            socket.sendErrorToClient()
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(),
                    "client without size!")
            }

        }
    }


    /**
     * If ipAddress is same as one of the clients, then disconnect it. This function is to clear
     * resource before accepting a new client
     */
    @Synchronized
    internal fun disconnect(ipAddress: String) {
        if (LOG.isLoggable(Level.FINE)) {
            var logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(),
                "ScreenCast disconnect=$ipAddress")
        }
        if (ipAddress.isNotEmpty()) {
            // A copy, taken under the lock that a finishing thread removes itself with.
            for (r: StreamerThread in synchronized(clients) { clients.toList() }) {
                if (LOG.isLoggable(Level.FINE)) {
                    var logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(),
                        "ScreenCast disconnect=$ipAddress streamerThread= ${r.ipAddress}"
                    )
                }
                if (ipAddress == r.ipAddress) {
                    if (LOG.isLoggable(Level.FINE)) {
                        var logData = Log.getLogData(3)
                        LOG.logp(Level.FINE, logData.className, logData.toString(),
                            "Cleaning existing client: $r"
                        )
                    }
                    r.cancel()
                }
            }
        }
    }
}

/**
 * Sent to any socket that is turned away, after which the socket is closed.
 */
const val HTTP_RESPONSE_INVALID = "HTTP/1.0 200 OK\r\nServer: ScreenCaster Fennevik?\r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0\r\nCache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\nPragma: no-cache\r\nAccess-Control-Allow-Origin:*\r\nContent-Type: text/html; \r\n\r\n<html><body>Invalid Request</html></body>\r\n"

@Synchronized
fun MutableList<StreamerThread>.cancelAll() {
    // Every client is cancelled while the list is locked, so no client can be added or removed
    // midway.
    synchronized(this) {
        for (client in this) {
            client.cancel()
        }
    }
}

/**
 * Calls update() on every listed client under the list lock.
 */
fun MutableList<StreamerThread>.updateAll() {
    synchronized(this) {
        for (client in this) {
            client.update()
        }
    }
}

// close the client with a 0-index
fun MutableList<StreamerThread>.removeOldClients(connectionsLimit: Int) {
    // Clients are appended at the end, so index 0 is the oldest. Example: with a limit of 2 and
    // [A, B, C], A is removed and cancelled, leaving [B, C]; a limit of 0 empties the list.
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
    // A failed write is logged rather than thrown, and the finally block still closes the socket,
    // so the caller does not need its own cleanup.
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

/**
 * Names the same asset that initSslContext opens by a literal string.
 */
const val PKCS12_FILENAME = "keystore.pfx"
