package com.fennevik.common.encryption

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate

class EncryptionTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** A signing key and its certificate, made by the JDK's keytool. */
    private fun keyAndCertificate(alias: String): Pair<PrivateKey, X509Certificate> {
        val store = File(folder.root, "$alias.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=$alias", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "password", "-keypass", "password"
        ).redirectErrorStream(true).start()
        assertEquals(0, process.waitFor())
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "password".toCharArray()) } }
        return keyStore.getKey(alias, "password".toCharArray()) as PrivateKey to keyStore.getCertificate(alias) as X509Certificate
    }

    private fun signedFile(name: String, text: String, key: PrivateKey) = File(folder.root, name).apply {
        writeText(text)
        File(path + ".sig").writeBytes(Signature.getInstance("SHA1withRSA").run {
            initSign(key)
            update(readBytes())
            sign()
        })
    }

    @Test
    fun aSignedFileIsReadAndATamperedOrForeignOrUnsignedOneRefused() {
        val (key, certificate) = keyAndCertificate("school")
        val (otherKey, _) = keyAndCertificate("other")

        assertEquals("""{"units": []}""", Encryption.loadAndVeryFile(certificate, signedFile("units.json", """{"units": []}""", key)))

        val tampered = signedFile("tampered.json", """{"units": []}""", key).apply { writeText("""{"units": ["evil"]}""") }
        assertNull(Encryption.loadAndVeryFile(certificate, tampered))
        assertNull(Encryption.loadAndVeryFile(certificate, signedFile("foreign.json", "{}", otherKey)))
        assertNull(Encryption.loadAndVeryFile(certificate, File(folder.root, "plain.json").apply { writeText("{}") }))
    }
}
