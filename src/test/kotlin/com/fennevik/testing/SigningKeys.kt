package com.fennevik.testing

import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

/**
 * A signing key and its certificate, made by the JDK's keytool, to sign what the app checks: JWS
 * files, and payload directories signed with jarsigner. A store already in [folder] is used as it is.
 */
class SigningKeys(private val folder: File, private val alias: String, private val password: String = PASSWORD) {

    private val store = File(folder, "$alias.p12")
    val key: PrivateKey
    val certificate: X509Certificate

    init {
        if (!store.exists()) run("keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=$alias",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD)
        val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        key = keyStore.getKey(alias, password.toCharArray()) as PrivateKey
        certificate = keyStore.getCertificate(alias) as X509Certificate
    }

    fun jws(payload: String): String {
        val signed = """{"alg":"RS256"}""".encodeUtf8().base64Url() + "." + payload.encodeUtf8().base64Url()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(key)
            update(signed.toByteArray())
            sign()
        }
        return signed + "." + signature.toByteString().base64Url()
    }

    /** Signs the files of [directory] as a jar and lays the signed jar out in it again. */
    fun signDirectory(directory: File) {
        val jar = File(folder, "${directory.name}.jar")
        JarOutputStream(jar.outputStream()).use { out ->
            directory.walkTopDown().filter { it.isFile }.forEach { file ->
                out.putNextEntry(JarEntry(file.relativeTo(directory).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(out) }
            }
        }
        run("jarsigner", "-keystore", store.path, "-storepass", password, jar.path, alias)
        JarFile(jar).use { signedJar ->
            signedJar.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
                File(directory, entry.name).apply { parentFile.mkdirs() }
                    .outputStream().use { out -> signedJar.getInputStream(entry).use { it.copyTo(out) } }
            }
        }
    }

    private fun run(tool: String, vararg args: String) {
        val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/$tool").path, *args)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    companion object {
        private const val PASSWORD = "password"

        /** The project's own key, whose certificate the app keeps as its signing certificate. */
        fun project(folder: File): SigningKeys {
            File(folder, "school.p12").writeBytes(SigningKeys::class.java.getResource("/school-signing.p12")!!.readBytes())
            return SigningKeys(folder, "school", "school")
        }
    }
}
