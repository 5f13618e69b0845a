package com.fennevik.testing

import java.io.File
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** The TLS identity of this machine's servers: the broker's key and certificate (.ci/), which the test JVM trusts. */
fun localTls(): SSLContext {
    // Removing the BEGIN/END markers leaves base64 broken over lines, which the MIME decoder
    // accepts; the key has to be in PKCS#8 form.
    val pem = File(".ci/broker.key").readText().replace(Regex("-----[A-Z ]+-----"), "")
    val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)))
    val certificate = File(".ci/broker.crt").inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
    val store = KeyStore.getInstance("PKCS12").apply {
        load(null)
        // The entry's empty password must match the one given to the KeyManagerFactory below.
        setKeyEntry("localhost", key, CharArray(0), arrayOf(certificate))
    }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
}
