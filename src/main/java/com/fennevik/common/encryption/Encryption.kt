package com.fennevik.common.encryption

import com.fennevik.common.log.Log
import com.google.gson.JsonParser
import okio.ByteString.Companion.decodeBase64
import java.io.File
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.logging.Level

/**
 * Signed files (units.jws, config.jws): a JSON Web Signature in its compact form,
 * header.payload.signature, each part in base64url, signed with RS256, RS384 or RS512 by the key
 * of the given certificate.
 */
object Encryption {

    private val ALGORITHMS = mapOf("RS256" to "SHA256withRSA", "RS384" to "SHA384withRSA", "RS512" to "SHA512withRSA")

    /**
     * The signed payload as text, or null when the file is not a JWS that the certificate's key
     * signed.
     */
    fun loadAndVeryFile(certificate: X509Certificate, file: File): String? = try {
        val parts = file.readText().trim().split('.')
        require(parts.size == 3) { "not a compact JWS" }
        val header = JsonParser.parseString(parts[0].decodeBase64()!!.utf8()).asJsonObject
        val algorithm = ALGORITHMS.getValue(header.get("alg").asString)
        val verified = Signature.getInstance(algorithm).run {
            initVerify(certificate)
            update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            verify(parts[2].decodeBase64()!!.toByteArray())
        }
        if (verified) parts[1].decodeBase64()!!.utf8() else {
            Log.log(Level.WARNING) { "loadAndVeryFile(): bad signature for $file" }
            null
        }
    } catch (e: Exception) {
        Log.log(Level.WARNING, e) { "loadAndVeryFile(): cannot read $file as a signed file" }
        null
    }
}
