/*
 * Hashes text, byte arrays and files into hex strings, reads whole files into okio ByteStrings,
 * names configuration files and saves an HTTP response body to disk as a jar. The three digest
 * helpers accept algorithm names in any letter case, and any other name falls back to SHA-256.
 * fileDigest and writeResponseBodyToDisk catch any exception and return an empty string or null.
 * fileByteString, fileMd5DigestBuffered and fileContents let read errors propagate. No state is
 * shared between the functions.
 */
package com.fennevik.sqoolcommon.util

import com.fennevik.sqoolcommon.mqtt.ConfigurationItem
import okhttp3.ResponseBody
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.jar.JarFile

fun String.isExternalUrl(): Boolean = startsWith("http://") || startsWith("https://")

fun String.digest(algorithm: String): String {
    return this.encodeUtf8().let {
        // Lowercasing lets "SHA1" match "sha1", while a name such as "sha384" gets SHA-256.
        when (algorithm.lowercase()) {
            "md5" -> it.md5()
            "sha1" -> it.sha1()
            "sha256" -> it.sha256()
            "sha512" -> it.sha512()
            else -> it.sha256()
        }.hex()
    }
}

fun ByteArray.digest(algorithm: String): String {
    // The wrapped buffer starts at position zero, so the whole array is hashed.
    return ByteBuffer.wrap(this).toByteString().let {
        when (algorithm.lowercase()) {
            "md5" -> it.md5()
            "sha1" -> it.sha1()
            "sha256" -> it.sha256()
            "sha512" -> it.sha512()
            else -> it.sha256()
        }.hex()
    }
}

/**
 * A missing or unreadable file returns an empty string instead of an exception.
 */
fun fileDigest(path: String, algorithm: String = "md5"): String {
    return try {
        fileByteString(path).let {
            when (algorithm.lowercase()) {
                "md5" -> it.md5()
                "sha1" -> it.sha1()
                "sha256" -> it.sha256()
                "sha512" -> it.sha512()
                else -> it.sha256()
            }
        }.hex()
    } catch (e: Exception) {
        ""
    }
}

@Throws(IOException::class)
fun fileByteString(path: String): ByteString {
    // Loads the whole file into memory, and both use blocks close the file on failure too.
    return File(path).source().use { fileSource ->
        fileSource.buffer().use {
            it.readByteString()
        }
    }
}

@Throws(IOException::class, NoSuchAlgorithmException::class)
fun fileMd5DigestBuffered(tempJarFile: String): String {
    // Streams the file through an MD5 hashing sink into a blackhole, so the file is not held in
    // memory at once.
    return HashingSink.md5(blackholeSink()).use { hashingSink ->
        File(tempJarFile).source().use { source ->
            source.buffer().use {
                it.readAll(hashingSink)
                // The hash is read inside the use blocks, after readAll has consumed every byte.
                hashingSink.hash.hex()
            }
        }
    }
}

/**
 * A null receiver, a missing path or a directory yields null, while read errors still throw.
 */
val String?.fileContents: ByteString?
    @Throws(IOException::class)
    get() {
        var result: ByteString? = null
        this?.let { fileName ->
            val file = File(fileName)
            if (file.exists() && file.isFile) {
                result = file.source().use { source ->
                    source.buffer().use {
                        it.readByteString()
                    }
                }
            }
        }
        return result
    }

/**
 * For example, topic "news" gives "news.json".
 */
fun ConfigurationItem.getFileName(): String = "${topic}.json"

fun writeResponseBodyToDisk(body: ResponseBody, path: String): JarFile? {
    return try {
        val f = File(path)
        f.sink().use { sinkFile ->
            sinkFile.buffer().use { sink ->
                sink.writeAll(body.source())
            }
            // The inner use has already flushed and closed the buffered sink, so JarFile sees the
            // complete file.
            JarFile(f)
        }
    } catch (e: Exception) {
        // Any failure, including content that is not a valid jar, returns null, and a partly
        // written file stays on disk.
        null
    }
}
