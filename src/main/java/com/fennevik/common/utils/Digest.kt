/*
 * Holds a hash algorithm name and an expected digest, parsed from "algorithm:digest" text. It
 * wraps okio sources and sinks in matching hashing wrappers, and any unlisted name falls back to
 * SHA-256. checkFile compares a file's computed digest with this value.
 */
package com.fennevik.common.utils

import okio.HashingSink
import okio.HashingSource
import okio.Sink
import okio.Source
import java.io.File
import java.security.NoSuchAlgorithmException

data class Digest(var algorithm: String, var digest: String?) {
    constructor(items: List<String>): this(items[0], items.getOrNull(1))

    /**
     * The default "MD5" has no colon, so digest is null; "sha1:ab" splits into "sha1" and "ab",
     * and any parts after the second are ignored.
     */
    constructor(concatened: String = "MD5"): this(concatened.split(":"))

    fun hashingSource(source: Source): HashingSource {
        return when (algorithm.lowercase()) {
            "md5" -> HashingSource.md5(source)
            "sha1" -> HashingSource.sha1(source)
            "sha256" -> HashingSource.sha256(source)
            else -> HashingSource.sha256(source)
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun hashingSink(sink: Sink): HashingSink {
        return when (algorithm.lowercase()) {
            "md5" -> HashingSink.md5(sink)
            "sha1" -> HashingSink.sha1(sink)
            "sha256" -> HashingSink.sha256(sink)
            else -> HashingSink.sha256(sink)
        }
    }

    override fun toString(): String {
        return "${algorithm}:${digest}"
    }

    fun checkFile(file: File?): Boolean {
        if (file?.isFile == true) {
            // Data-class equality requires both the algorithm string and the digest to match
            // exactly.
            return file.digest(algorithm) == this
        }
        return false
    }

}
