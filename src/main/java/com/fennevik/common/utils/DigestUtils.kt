/*
 * Computes a file's hash by streaming its whole content through the Digest's hashing source into a
 * discarding sink, then stores the hex result on that Digest.
 */
package com.fennevik.common.utils

import okio.blackholeSink
import okio.buffer
import okio.source
import java.io.File

fun File.digest(algorithm: String = "MD5"): Digest {
    val digest = Digest(algorithm)

    // Read all file
    source().use { source -> digest.hashingSource(source).use { hashingSource ->
        hashingSource.buffer().readAll(blackholeSink())
        digest.digest = hashingSource.hash.hex()
    } }

    return digest
}

val File.md5: Digest get() = digest("MD5")
val File.sha256: Digest get() = digest("sha256")
