package com.fennevik.common.encryption

import com.fennevik.common.context.Crypter
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-CBC with the given key: each text gets a fresh random IV, and the result is Base64 of the IV
 * followed by the cipher text.
 */
class SslCrypter(key: String) : Crypter {

    private val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")

    override fun encrypt(plain: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(iv)) }
        return (iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))).toByteString().base64()
    }

    override fun decrypt(encrypted: String): String {
        val bytes = encrypted.decodeBase64()?.toByteArray()
        if (bytes == null || bytes.size <= IV_SIZE) throw BadPaddingException("Not an encrypted text")
        val cipher = Cipher.getInstance(TRANSFORMATION)
            .apply { init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(bytes, 0, IV_SIZE)) }
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private companion object {
        const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        const val IV_SIZE = 16
    }
}
