package com.fennevik.common.encryption

import javax.crypto.spec.SecretKeySpec

/**
 * Holds the app's AES key for the data it keeps encrypted on the device (the execution context's
 * crypter uses it).
 */
class SqoolCrypter {
    val secretKeySpec = SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "AES")

    private companion object {
        const val KEY = "fennevik-sqool-k"
    }
}
