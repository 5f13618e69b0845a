package com.fennevik.sqoolcommon.security

import unnamed.fileOutputStream
import java.io.File
import java.security.cert.X509Certificate
import java.util.jar.JarFile
import java.util.logging.Logger

/**
 * Checks downloaded payload jars against the app's [certificate].
 */
class JarVerifier(private val certificate: X509Certificate) {

    /**
     * Unpacks [jar], signature files included, into [directory] and keeps it only when it is
     * signed by the certificate as [SignedDirectory] checks it; else the directory is removed and
     * the [SignedDirectoryError] thrown.
     */
    fun unpack(jar: File, directory: File) {
        directory.deleteRecursively()
        JarFile(jar, false).use { file ->
            file.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                file.getInputStream(entry).use { input -> directory.fileOutputStream(entry.name).use { input.copyTo(it) } }
            }
        }
        try {
            SignedDirectory(directory).check(certificate)
        } catch (e: SignedDirectoryError) {
            directory.deleteRecursively()
            throw e
        }
    }

    companion object {
        val LOG: Logger = Logger.getLogger(JarVerifier::class.java.name)
    }
}
