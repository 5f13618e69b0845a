package com.fennevik.common.encryption

import com.fennevik.common.log.Log
import java.io.File
import java.security.GeneralSecurityException
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.logging.Level

/**
 * Signed files: a file comes with its detached signature beside it, in "<name>.sig" (SHA1withRSA,
 * the app's signature algorithm, by the key of the given certificate).
 */
object Encryption {

    const val SIGNATURE_EXTENSION = ".sig"

    /**
     * The file's text, or null when its signature is missing or does not match the file.
     */
    fun loadAndVeryFile(certificate: X509Certificate, file: File): String? {
        val signatureFile = File(file.path + SIGNATURE_EXTENSION)
        if (!file.isFile || !signatureFile.isFile) {
            Log.log(Level.WARNING) { "loadAndVeryFile(): $file or its signature is missing" }
            return null
        }
        val content = file.readBytes()
        val verified = try {
            Signature.getInstance("SHA1withRSA").run {
                initVerify(certificate)
                update(content)
                verify(signatureFile.readBytes())
            }
        } catch (e: GeneralSecurityException) {
            Log.log(Level.WARNING, e) { "loadAndVeryFile(): cannot verify $file" }
            false
        }
        if (!verified) {
            Log.log(Level.WARNING) { "loadAndVeryFile(): bad signature for $file" }
            return null
        }
        return String(content, Charsets.UTF_8)
    }
}
