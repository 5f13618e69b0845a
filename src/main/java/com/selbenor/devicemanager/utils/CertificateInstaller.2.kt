package com.selbenor.devicemanager.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.logging.Logger
import javax.security.auth.x500.X500Principal
import okio.ByteString
import okio.buffer
import okio.sink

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
 * Packs the first four digest bytes little-endian; for example, bytes 12 34 56 78 (hex) give
 * 0x78563412. toUByte stops sign extension from setting the high bits.
 */
fun X500Principal.hash(algorithm: String): Int {
    val digest = encoded
    val md5 = MessageDigest.getInstance(algorithm)
    val bytes = md5.digest(digest)
    return bytes[0].toUByte().toInt() shl 0 or
            (bytes[1].toUByte().toInt() shl 8) or
            (bytes[2].toUByte().toInt() shl 16) or
            (bytes[3].toUByte().toInt() shl 24)
}

/**
 * Integer.toHexString does not zero-pad, and a negative hash gives all eight hex digits.
 */
val X509Certificate.subjectAlias: String
    get() = "user:${Integer.toHexString(subjectX500Principal.oldHash)}.0"

val ByteArray.asCertificate: X509Certificate
    get() {
        return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(this)) as X509Certificate
    }

val X509Certificate.asPEM: ByteArray
    get() {
        val base64 = ByteString.of(*encoded).base64()
        // PEM bodies are wrapped at 64 characters per line
        val wrappedBase64 = Regex("(.{64})").replace(base64, "$1\n")
        val outputStream = ByteArrayOutputStream()
        outputStream.sink().buffer().use { sink ->
            sink.writeUtf8("-----BEGIN CERTIFICATE-----\n")
            sink.writeUtf8(wrappedBase64)
            // The leading newline ends the last base64 line before the footer.
            sink.writeUtf8("\n-----END CERTIFICATE-----\n")
        }
        val pemBytes = outputStream.toByteArray()
        return pemBytes
    }
