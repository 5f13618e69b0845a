package com.selbenor.devicemanager.utils

import java.io.IOException
import java.io.InputStream

/**
 * Stand-in for the app's own cypher of its hidden assets, which is not rebuilt: it opens none,
 * so what reads a hidden asset finds it unavailable.
 */
object FileCrypter {
    fun getCryptedInputStream(input: InputStream): InputStream? {
        input.close()
        throw IOException("Hidden assets are not readable here")
    }
}
