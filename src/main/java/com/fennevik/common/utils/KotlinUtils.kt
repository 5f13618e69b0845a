/*
 * Holds small helpers. One runs a block and turns any throwable into null after logging it.
 * Another evaluates a block only when a Boolean is true. Others give a file's MD5 hex and read or
 * write JSON files through Gson.
 */
package com.fennevik.common.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fennevik.common.log.Log
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.lang.reflect.Type
import java.util.logging.Level
import java.util.logging.Logger
import okio.HashingSource
import okio.blackholeSink
import okio.buffer
import okio.source

private val LOG = Logger.getLogger("KotlinUtils")

fun <T> tryOrNull(block: () -> T?): T? {
    return try {
        block()
    } catch (e: Throwable) {
        // The log call runs only when SEVERE is enabled, and it attaches the caller details taken
        // from Log.getLogData.
        LOG.let {
            if (it.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                it.logp(Level.SEVERE, logData.className, logData.toString(), "Captured error", e)
            }
        }
        null
    }
}

inline fun <T> Boolean.ifTrueElseNull(block: () -> T?): T? {
    return if (this) block() else null
}

val File.digest
    @Throws(IOException::class)
    get() = this.source().use {
        HashingSource.md5(it).use { hs ->
            hs.buffer().readAll(blackholeSink())
            hs.hash.hex()
        }
    }

fun <T> Gson.fromFile(file: File, type: Type): T {
    // The use block closes the reader even when parsing throws.
    FileReader(file).use {
        return this.fromJson(it, type)
    }
}

@Throws(IOException::class)
inline fun <reified T> Gson.toFile(value: T, file: File) {
    FileWriter(file).use {
        this.toJson(value, it)
    }
}

inline fun <reified T: Any> Gson.fromFile(file: File): T {
    // The anonymous TypeToken subclass captures the reified T with its generic arguments, so a
    // List of some element type keeps its element type when read.
    val type: Type = object : TypeToken<T>() {}.type
    return fromFile(file, type)
}
