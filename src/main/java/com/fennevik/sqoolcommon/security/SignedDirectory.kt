package com.fennevik.sqoolcommon.security

import java.io.File
import java.io.IOException
import java.security.CodeSigner
import java.security.cert.X509Certificate
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * A payload directory laid out as an unpacked signed jar: META-INF/MANIFEST.MF holds each file's
 * digest, META-INF/<signer>.SF signs the manifest, and the signature block beside it
 * (<signer>.RSA, .DSA or .EC) holds the signature with the signer's certificates.
 */
class SignedDirectory(val directory: File) {

    /**
     * Verifies the directory as the JDK verifies a signed jar, and that the signer is [certificate]
     * or was issued by it. Throws a [SignedDirectoryError]; problems with single files come as its
     * FileError, whose cause, a [SignedDirectoryFilesError], lists them.
     */
    fun check(certificate: X509Certificate) {
        val metaInf = File(directory, "META-INF")
        val names = metaInf.list()?.toList().orEmpty()
        if ("MANIFEST.MF" !in names || names.none { it.endsWith(".SF") } ||
            names.none { it.substringAfterLast('.') in BLOCKS }
        ) {
            throw SignedDirectoryError(directory, SignedDirectoryErrorType.SignatureFilesMissing)
        }
        val jar = File.createTempFile("signed-directory", ".jar")
        try {
            pack(jar)
            JarFile(jar, true).use { verify(it, certificate) }
        } catch (e: SecurityException) {
            throw SignedDirectoryError(directory, SignedDirectoryErrorType.BadSignature, e)
        } catch (e: IOException) {
            throw SignedDirectoryError(directory, SignedDirectoryErrorType.FileError, e)
        } finally {
            jar.delete()
        }
    }

    private fun verify(jar: JarFile, certificate: X509Certificate) {
        val errors = mutableListOf<SignedDirectoryFileError>()
        val present = mutableSetOf<String>()
        var signed = 0
        for (entry in jar.entries()) {
            if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
            present += entry.name
            val file = File(directory, entry.name)
            try {
                // Reading to the end makes the jar check the file's digest.
                jar.getInputStream(entry).use { it.readBytes() }
            } catch (e: SecurityException) {
                errors += SignedDirectoryFileError(file, SignedDirectoryFileErrorType.BadFileSignature, e)
                continue
            } catch (e: IOException) {
                errors += SignedDirectoryFileError(file, SignedDirectoryFileErrorType.FileError, e)
                continue
            }
            val signers = entry.codeSigners
            when {
                signers == null -> errors += SignedDirectoryFileError(file, SignedDirectoryFileErrorType.FileNotSigned)
                signers.none { it.isFrom(certificate) } ->
                    throw SignedDirectoryError(directory, SignedDirectoryErrorType.BadSignature)
                else -> signed++
            }
        }
        jar.manifest.entries.keys.filter { it !in present }.forEach {
            errors += SignedDirectoryFileError(File(directory, it), SignedDirectoryFileErrorType.MissingFile)
        }
        if (errors.isNotEmpty()) {
            throw SignedDirectoryError(
                directory, SignedDirectoryErrorType.FileError, SignedDirectoryFilesError(directory, errors)
            )
        }
        if (signed == 0) {
            throw SignedDirectoryError(directory, SignedDirectoryErrorType.NoSignedFiles)
        }
    }

    private fun CodeSigner.isFrom(certificate: X509Certificate) =
        signerCertPath.certificates.filterIsInstance<X509Certificate>().any {
            it == certificate || runCatching { it.verify(certificate.publicKey) }.isSuccess
        }

    /** Packs the directory, META-INF first, into a jar that the JDK can verify. */
    private fun pack(jar: File) {
        val files = directory.walkTopDown().filter { it.isFile }
            .sortedBy { if (it.relativeTo(directory).invariantSeparatorsPath.startsWith("META-INF/")) 0 else 1 }
        JarOutputStream(jar.outputStream()).use { out ->
            files.forEach { file ->
                out.putNextEntry(JarEntry(file.relativeTo(directory).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }

    private companion object {
        val BLOCKS = setOf("RSA", "DSA", "EC")
    }
}
