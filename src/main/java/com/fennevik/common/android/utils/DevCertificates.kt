/*
 * Builds TLS SSLContext objects whose key store holds certificates, either from the built-in
 * BURP_DER bytes or from every certificate file in a directory. Both paths parse with an X.509
 * CertificateFactory and store each certificate in an empty key store from newEmptyKeyStore, using
 * its index as the alias. That store then goes to a KeyManagerFactory and to
 * CompositeX509TrustManager.getTrustManagers, and the context is initialized with a fresh
 * SecureRandom. Security failures are logged at SEVERE and rethrown wrapped in RuntimeException.
 * The JvmName annotation lets Java call these top-level functions as static members of
 * DevCertificates.
 */
@file:JvmName("DevCertificates")

package com.fennevik.common.android.utils

import com.fennevik.common.android.exception.CrashlyticsLogger
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okio.Buffer

/**
 * DER-encoded CA certificate trusted by the development SSL context.
 */
private val BURP_DER: ByteArray = byteArrayOf(
    48, -126, 3, -55, 48, -126, 2, -79, -96, 3, 2, 1, 2, 2, 4, 83, 36, 99, -68,
    48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11, 5, 0, 48, -127, -118, 49, 20, 48, 18, 6, 3, 85, 4, 6,
    19, 11, 80, 111, 114, 116, 83, 119, 105, 103, 103, 101, 114, 49, 20, 48, 18, 6, 3, 85, 4, 8, 19, 11, 80,
    111, 114, 116, 83, 119, 105, 103, 103, 101, 114, 49, 20, 48, 18, 6, 3, 85, 4, 7, 19, 11, 80, 111, 114, 116,
    83, 119, 105, 103, 103, 101, 114, 49, 20, 48, 18, 6, 3, 85, 4, 10, 19, 11, 80, 111, 114, 116, 83, 119, 105,
    103, 103, 101, 114, 49, 23, 48, 21, 6, 3, 85, 4, 11, 19, 14, 80, 111, 114, 116, 83, 119, 105, 103, 103, 101,
    114, 32, 67, 65, 49, 23, 48, 21, 6, 3, 85, 4, 3, 19, 14, 80, 111, 114, 116, 83, 119, 105, 103, 103, 101,
    114, 32, 67, 65, 48, 30, 23, 13, 49, 52, 48, 51, 49, 53, 49, 52, 50, 57, 49, 54, 90, 23, 13, 51, 56, 48, 51,
    49, 53, 49, 52, 50, 57, 49, 54, 90, 48, -127, -118, 49, 20, 48, 18, 6, 3, 85, 4, 6, 19, 11, 80, 111, 114,
    116, 83, 119, 105, 103, 103, 101, 114, 49, 20, 48, 18, 6, 3, 85, 4, 8, 19, 11, 80, 111, 114, 116, 83, 119,
    105, 103, 103, 101, 114, 49, 20, 48, 18, 6, 3, 85, 4, 7, 19, 11, 80, 111, 114, 116, 83, 119, 105, 103, 103,
    101, 114, 49, 20, 48, 18, 6, 3, 85, 4, 10, 19, 11, 80, 111, 114, 116, 83, 119, 105, 103, 103, 101, 114, 49,
    23, 48, 21, 6, 3, 85, 4, 11, 19, 14, 80, 111, 114, 116, 83, 119, 105, 103, 103, 101, 114, 32, 67, 65, 49,
    23, 48, 21, 6, 3, 85, 4, 3, 19, 14, 80, 111, 114, 116, 83, 119, 105, 103, 103, 101, 114, 32, 67, 65, 48,
    -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2,
    -126, 1, 1, 0, -81, 114, 54, -76, 30, 120, 63, -94, -80, -59, 17, 18, -71, -67, -71, 125, 108, 9, -97, -5,
    53, -7, -6, 30, -103, -78, -118, -102, -71, 62, 7, 94, -31, -47, 19, -4, 40, -56, 88, 2, 28, 63, -127, 117,
    -28, -22, 67, -17, 60, -50, 40, 3, 10, 4, -85, -96, -125, -19, -71, -31, 57, -21, -32, 40, 107, 105, 120,
    -82, 87, 103, 22, 4, -4, -38, -87, -124, -110, -99, 34, -39, -38, 6, -75, 63, -60, -116, 4, 68, 9, 25, 81,
    -41, 26, 32, -76, 123, -57, 93, 111, 92, 66, -127, -97, 75, -30, -50, -104, -72, 117, 13, -66, 35, -128,
    121, 65, -51, -99, 89, 5, 80, 19, 82, 124, -61, 11, 94, 3, 8, 83, -110, -19, 15, -24, 97, -52, 30, -12, -12,
    -94, -119, -107, -57, 127, 20, -22, -30, -61, 6, 60, -100, -102, 51, 114, 109, -22, 123, -78, -17, 80, 45,
    90, 58, -49, -115, 57, -88, 57, 80, 82, 1, 122, 21, -64, 57, -118, 20, 19, -18, -53, 72, -5, -5, -109, -81,
    70, 127, -89, 27, 96, -41, -97, 61, -126, -48, 96, -6, -5, 91, -35, -103, 113, 66, 106, 25, 113, -16, -124,
    -84, -9, -54, 42, -98, -95, -71, 98, -98, 20, -106, 30, 82, -73, -47, 31, 2, 108, -100, -99, 3, -16, -8,
    -51, 87, 115, 33, 51, -72, 118, -79, 92, 28, -47, 45, -61, -43, 60, 114, -59, -109, 111, -124, 57, -123, 82,
    -96, -76, -115, 2, 3, 1, 0, 1, -93, 53, 48, 51, 48, 18, 6, 3, 85, 29, 19, 1, 1, -1, 4, 8, 48, 6, 1, 1, -1,
    2, 1, 0, 48, 29, 6, 3, 85, 29, 14, 4, 22, 4, 20, -127, -20, 39, -75, -122, 73, 47, 76, 102, -113, -34, 75,
    116, 0, 64, -127, -125, -39, -124, 104, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 11, 5, 0, 3, -126,
    1, 1, 0, 42, -53, -31, 2, 55, -20, 82, -17, 78, 113, 115, 43, 91, 49, 64, 97, -37, -128, 90, 123, 1, -6,
    -81, 36, 3, -69, -11, 84, 74, -19, -128, -56, 37, -40, 39, 90, 20, -58, -28, 16, -46, -57, 0, 16, -18, -96,
    -10, 51, 6, -63, -115, 8, -104, -94, -121, -111, -35, -9, 14, -80, 2, 103, 41, -86, 18, -93, 14, -110, -43,
    -55, 85, -66, 68, 50, -53, 30, 42, -50, -14, -34, 59, 22, -66, -75, -112, 71, -99, 22, -21, -26, -91, -58,
    -80, -38, -35, -69, -36, -53, -112, -10, -38, -48, 103, -99, -100, -128, 29, -100, 50, 31, 38, -71, -65,
    122, 52, 126, 71, 99, 80, -66, -80, 1, 104, 1, -115, 43, -3, -127, 12, 22, -101, 54, -4, -39, 92, -46, -70,
    -59, 32, 84, -110, -55, 85, 2, 45, 30, -10, -1, -14, -61, 97, 112, -62, -62, -56, 9, 6, -44, 11, -44, -118,
    -85, 31, -118, -37, 34, -120, -7, 46, 80, -13, -47, -5, 93, 93, -103, 23, -99, 77, -95, 43, -1, -100, 106,
    -86, -127, 46, -25, -83, -96, 51, 54, -45, -115, 34, -3, 61, -50, -69, 61, 47, 124, 107, -20, 97, -69, -119,
    65, -29, -100, -61, -78, -92, 27, 29, -45, 111, -120, -69, 2, -113, -13, -88, -2, -122, 110, -9, 123, 88,
    67, -47, 118, -35, -103, 93, 37, -83, 69, -29, 85, -91, 82, 14, 106, 75, 82, -11, 8, -49, 94, -93, 77, -113,
    98, -69, -91
)

/**
 * Shared by readCertificates and sslContextForTrustedCertificatesInDirectory through logWithData;
 * the built-in path logs through a logger looked up by tag instead.
 */
private val LOG = Logger.getLogger("DevCertificates")

/**
 * Parses BURP_DER anew on every call, so each call returns a separate context. A parse or key
 * store failure surfaces as RuntimeException, and an empty parse as IllegalArgumentException.
 */
fun getDevelopmentSSLContext(): SSLContext {
    return sslContextForTrustedCertificates(getDevelopmentCertificatesInputStream())
}

private fun getDevelopmentCertificatesInputStream(): InputStream {
    // Each call copies the array into a new okio Buffer, so the returned stream reads its own copy
    // and reading never alters BURP_DER.
    val buffer = Buffer().write(BURP_DER)
    return buffer.inputStream()
}

private fun sslContextForTrustedCertificates(inputStream: InputStream): SSLContext {
    try {

        val certificateFactory = CertificateFactory.getInstance("X.509")
        // generateCertificates reads every certificate the stream holds, so one stream can yield
        // several, each given its own alias below.
        val certificates = certificateFactory.generateCertificates(inputStream)
        // IllegalArgumentException is not a GeneralSecurityException, so this skips the catch
        // below and reaches the caller unwrapped.
        if (certificates.isEmpty()) {
            throw IllegalArgumentException("expected non-empty set of trusted certificates")
        }

        // Put the certificates in a KeyStore.
        val password = "password".toCharArray()// Any password will work.
        val keyStore = newEmptyKeyStore(password)
        for ((index, certificate) in certificates.withIndex()) {
            // Aliases are the positions 0, 1, 2 and so on; distinct aliases keep one entry from
            // overwriting another.
            val certificateAlias = index.toString()
            keyStore.setCertificateEntry(certificateAlias, certificate)
        }

        // Use it to build the key managers.
        val keyManagerFactory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm())
        // The same password must be given here as when the store was loaded in newEmptyKeyStore.
        keyManagerFactory.init(keyStore, password)

        // Create an SSLContext that uses our KeyManager.
        val sslContext = SSLContext.getInstance("TLS")
        // The key managers and the trust managers built by
        // CompositeX509TrustManager.getTrustManagers both come from this one store.
        sslContext.init(keyManagerFactory.keyManagers, CompositeX509TrustManager.getTrustManagers(keyStore),
                SecureRandom())
        return sslContext
    } catch (e: GeneralSecurityException) {
        // Checked against the global logger, then written to the logger named after the caller's tag.
        if (Logger.getGlobal().isLoggable(Level.SEVERE)) {
            // The logger is looked up by the tag from Log.getLogData. If that yields null or
            // SEVERE is off for it, nothing is logged, but the exception is still rethrown.
            val logData = Log.getLogData(3)
            tryOrNull { Logger.getLogger(logData.tag) }
                ?.takeIf { it.isLoggable(Level.SEVERE) }
                ?.logp(Level.SEVERE, logData.className, logData.toString(),
                        "sslContextForTrustedCertificates(): Error while creating context", e)
        }
        // The original stays as the cause. A CertificateException from malformed bytes is a
        // GeneralSecurityException, so it also ends here.
        throw RuntimeException(e)
    }
}

@Throws(GeneralSecurityException::class)
private fun newEmptyKeyStore(password: CharArray? = null): KeyStore {
    try {
        val store = KeyStore.getInstance(KeyStore.getDefaultType())
        val inputStream: InputStream? = null // By convention, 'null' creates an empty key store.
        store.load(inputStream, password)
        return store
    } catch (e: IOException) {
        throw AssertionError(e)
    }
}

/**
 * Returns null when listFiles does, which the File API does for a path that is not a directory or
 * cannot be read. Otherwise it holds one certificate per non-empty file; toSet drops equal
 * certificates and keeps the order listFiles gave.
 */
@Throws(CertificateException::class)
fun readCertificates(directory: File): Set<Certificate?>? {
    val certificateFactory = CertificateFactory.getInstance("X.509")

    // An empty file gives no certificate and is left out.
    return directory.listFiles()?.mapNotNull { certFile ->
        LOG.logWithData(Level.FINE) { "Reading certificate file $certFile" }
        // An available() of zero on a fresh stream is taken as an empty file. It is reported to
        // CrashlyticsLogger and logged at SEVERE, then the takeIf below drops it.
        if (certFile.inputStream().available() == 0) {
            CrashlyticsLogger().logException(IllegalArgumentException("File $certFile is empty"))
            LOG.logWithData(Level.SEVERE) { "File $certFile is empty" }
        }
        // A second stream is opened for parsing and closed by use. generateCertificate reads only
        // the first certificate in a file, so further ones in the same file are not loaded.
        certFile.inputStream().takeIf { it.available() > 0 }
            ?.use {
                // A file that is not valid X.509 throws CertificateException, which aborts the
                // whole read instead of skipping that file.
                certificateFactory.generateCertificate(it)
            }
    }
        ?.toSet()
}

fun sslContextForTrustedCertificatesInDirectory(directory: File): SSLContext {
    try {

        // Put the certificates in a KeyStore.
        LOG.logWithData(Level.FINE) { "Reading certificates in $directory" }

        val certs: Set<Certificate?>? = readCertificates(directory)
        // A null or empty result is only logged; the context is still built over an empty key
        // store.
        if (certs.isNullOrEmpty()) {
            LOG.logWithData(Level.SEVERE) { "Certificates are empty" }
        }

        LOG.logWithData(Level.FINE) { "Found ${certs?.size} certificates" }

        // Any password will work.
        val password = "password".toCharArray()
        val keyStore = newEmptyKeyStore(password)
        if (certs != null) {
            for ((index, cert) in certs.withIndex()) {
                // The cast is sound because the X.509 factory yields X509Certificate objects, and
                // mapNotNull left no nulls. The lambda runs only when FINE is enabled.
                LOG.logWithData(Level.FINE) {
                    "Adding certificate at index $index for type ${(cert as X509Certificate).subjectDN}"
                }
                // Aliases follow the set's iteration order, which is the order listFiles returned.
                keyStore.setCertificateEntry(index.toString(), cert)
            }
        }

        // Use it to build the key managers.
        val keyManagerFactory = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, password)

        // Create an SSLContext that uses our KeyManager.
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, CompositeX509TrustManager.getTrustManagers(keyStore),
                SecureRandom())
        return sslContext
    } catch (e: GeneralSecurityException) {
        // Unlike the built-in path, errors here go to LOG with the exception attached before being
        // wrapped.
        LOG.logWithData(Level.SEVERE, e) { "sslContextForTrustedCertificatesInDirectory(): Error while creating context" }
        throw RuntimeException(e)
    }
}

// Inline so that Log.getLogData reads the stack of the calling function.
private inline fun Logger.logWithData(level: Level, throwable: Throwable? = null, message: () -> String) {
    // The message lambda runs only past this check, so no string is built when the level is off.
    // logData supplies the source class, and its string form is passed as the source method.
    if (isLoggable(level)) {
        val logData = Log.getLogData(3)
        logp(level, logData.className, logData.toString(), message(), throwable)
    }
}
