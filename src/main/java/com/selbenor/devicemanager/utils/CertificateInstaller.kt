/*
 * Collects CA certificates from a directory, optionally keeping only those with a valid detached
 * signature. It installs or removes them in the system KeyChain by reflection on its hidden
 * service interface. getCertificatesInDirectory turns each .pem or .der file into PEM bytes.
 * Removal finds a certificate in the store by its subject alias, which is built from an MD5 hash
 * of the subject name. The extension properties at the bottom do the parsing, PEM encoding and
 * hashing that both paths share.
 */
package com.selbenor.devicemanager.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.security.IKeyChainService
import android.security.KeyChain
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import javax.security.auth.x500.X500Principal
import okio.ByteString
import okio.buffer
import okio.sink

object CertificateInstaller {
    /**
     * Extensions are matched against the lower-cased file name, so CA.PEM matches too; the
     * signature file name is the full certificate file name plus the suffix below, e.g.
     * ca.der.sha1.
     */
    private const val PEM_EXTENSION = ".pem"
    private const val DER_EXTENSION = ".der"
    private const val SIGNATURE_EXTENSION = ".sha1"

    @Throws(IOException::class, CertificateException::class)
    fun getCertificatesInDirectory(directory: File, signaturePublicKey: PublicKey?): List<ByteArray> {
        // A missing path or a plain file yields an empty list rather than an exception.
        if (!directory.isDirectory){
            logger.log(Level.INFO, "directory ${directory.absolutePath} is not a directory")
            return emptyList()
        }

        // Each triple holds the file, the certificate re-encoded as PEM and the raw file bytes;
        // DER and PEM input both parse, so the output is always PEM. A null listing becomes an
        // empty list, while a file that doesn't parse as X.509 makes the whole call throw.
        val certificatesInDirectory = directory.listFiles { _ , s -> s.toLowerCase(Locale.getDefault()).endsWith(PEM_EXTENSION) || s.toLowerCase(Locale.getDefault()).endsWith(DER_EXTENSION) }
                ?.map { file ->
                    val certificateAsBytes = readFile(file)!!
                    Triple(file, certificateAsBytes.asCertificate.asPEM, certificateAsBytes)
                } ?: emptyList()
        //Keep only the file of which the signature is correct
        val filteredCertificates = signaturePublicKey
                //null signature public key -> all certificates are kept
                ?.let { publicKey -> certificatesInDirectory.filter { t ->
                    readFile(t.first.absolutePath + SIGNATURE_EXTENSION)
                            ?.let { certificateSign -> checkSignature(t.third, certificateSign, publicKey) } ?: false
                    }
                } ?: certificatesInDirectory

        // The signature is checked against the raw file bytes, not the PEM form returned here, and
        // a certificate whose .sha1 file can't be read is dropped.
        return filteredCertificates.map { it.second }
    }

    fun installCertificates(context: Context,
                            certificatesToInstall: List<ByteArray>,
                            certificatesToRemove: List<ByteArray>) {
        if (certificatesToInstall.isNotEmpty() || certificatesToRemove.isNotEmpty()) {
            for (certificate in certificatesToInstall) {
                // Each certificate has its own try, so one failure is logged and the rest still
                // run; the exception itself is not written to the log.
                try {
                    installCert(context, certificate) { iKeyChainServiceClass, iKeyChainServiceObject, certificateBytes ->
                        val method = iKeyChainServiceClass.getDeclaredMethod("installCaCertificate", ByteArray::class.java)
                        method.invoke(iKeyChainServiceObject, certificateBytes)
                    }
                    logger.log(Level.INFO, "installCaCertificate ok")
                } catch (e: Exception) {
                    logger.log(Level.WARNING, "Error while registering certificate")
                }
            }
            // A user CA certificate is removed under its alias in the store.
            for (certificate in certificatesToRemove) {
                try {
                    installCert(context, certificate) { iKeyChainServiceClass, iKeyChainServiceObject, certificateBytes ->
                        val method = iKeyChainServiceClass.getDeclaredMethod("deleteCaCertificate", String::class.java)
                        // The alias is computed from the certificate bytes inside the try, so
                        // bytes that fail to parse end in the catch below just like a failed
                        // service call.
                        method.invoke(iKeyChainServiceObject, certificateBytes.asCertificate.subjectAlias)
                    }
                    logger.log(Level.INFO, "deleteCaCertificate ok")
                } catch (e: Exception) {
                    logger.log(Level.WARNING, "Error while removing certificate")
                }
            }
        }
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    private fun installCert(context: Context, certificateBytes: ByteArray, installCert: (Class<*>, Any, ByteArray) -> Unit) {
        // Bind to the KeyChain service through reflection and hand the service over to installCert
        val keyChainConnectionClass = context.classLoader.loadClass("android.security.KeyChain\$KeyChainConnection")
        // This class is loaded only for its Class object; the service instance itself comes from
        // the bound connection.
        val iKeyChainServiceClass = context.classLoader.loadClass("android.security.IKeyChainService")
        val bindMethod = KeyChain::class.java.getMethod("bind", Context::class.java)
        val getService = keyChainConnectionClass.getMethod("getService")
        // bind is static, so it is invoked with a null receiver; KeyChain.bind waits for the
        // service connection and must not run on the main thread.
        val connection = bindMethod.invoke(null, context) as Any
        val service = getService.invoke(connection) as Any

        // The callback parameter shadows this function's name; it receives the interface class so
        // it can look up the hidden method by name.
        installCert(iKeyChainServiceClass, service, certificateBytes)

    }

    private fun withKeyChainService(context: Context,
                                    method: (Context, IKeyChainService?) -> Unit) {
        // Binding is asynchronous: method runs in the connection callback, and the service is
        // unbound right after it returns.
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val keyChainService = IKeyChainService.Stub.asInterface(service)
                method(context, keyChainService)
                context.unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                logger.log(Level.INFO, "Disconnected from certificates service")
            }
        }

        val intent = createExplicitFromImplicitIntent(context,
                Intent(IKeyChainService::class.java.name))

        // If the intent is null, nothing is bound and method is never called; only a failed bind
        // calls it with a null service.
        if (intent != null && !context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            logger.log(Level.INFO, "Certificates service cannot be bound")
            method(context, null)
        }
    }

}

/**
 * Shared by the whole file and created on first use.
 */
val logger: Logger by lazy {
    Logger.getLogger(CertificateInstaller::class.java.name)
}


/*
 * Gets an MD5-based hash (old hash) given an X500 subject name.
 */
val X500Principal.oldHash: Int
    get() = hash("MD5")

/*
 * Gets an SHA1-based hash (new hash) given an X500 subject name.
 */
val X500Principal.newHash: Int
    get() = hash("SHA1")

/**
 * Digests the DER-encoded subject name and packs the first four digest bytes little-endian into an
 * Int, e.g. digest bytes 12 34 56 78 give 0x78563412.
 */
fun X500Principal.hash(algorithm: String): Int {
    val digest = encoded
    val md5 = MessageDigest.getInstance(algorithm)
    val bytes = md5.digest(digest)
    // toUByte stops sign extension: byte 0x80 would otherwise become 0xFFFFFF80 and overwrite the
    // higher bytes through or.
    return bytes[0].toUByte().toInt() shl 0 or
            (bytes[1].toUByte().toInt() shl 8) or
            (bytes[2].toUByte().toInt() shl 16) or
            (bytes[3].toUByte().toInt() shl 24)
}

/**
 * Integer.toHexString prints lowercase without leading zeros, so an old hash of 0x78563412 gives
 * user:78563412.0.
 */
val X509Certificate.subjectAlias: String
    get() = "user:${Integer.toHexString(subjectX500Principal.oldHash)}.0"

val ByteArray.asCertificate: X509Certificate
    get() {
        // Accepts DER or PEM-encoded input; bytes that don't parse throw CertificateException.
        return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(this)) as X509Certificate
    }

val X509Certificate.asPEM: ByteArray
    get() {
        val base64 = ByteString.of(*encoded).base64()
        // PEM bodies are wrapped at 64 characters per line
        val wrappedBase64 = Regex("(.{64})").replace(base64, "$1\n")
        val outputStream = ByteArrayOutputStream()
        // use closes the buffered sink and so flushes it into outputStream, which has to happen
        // before toByteArray below.
        outputStream.sink().buffer().use { sink ->
            sink.writeUtf8("-----BEGIN CERTIFICATE-----\n")
            sink.writeUtf8(wrappedBase64)
            sink.writeUtf8("\n-----END CERTIFICATE-----\n")
        }
        return outputStream.toByteArray()
    }
