/*
 * Declares a string-to-string encryption contract that implementations fill in with their own
 * cipher.
 */
package com.fennevik.common.context

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface Crypter {
    fun encrypt(plain: String): String

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(encrypted: String): String
}
