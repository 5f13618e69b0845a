/*
 * Sets up java.util.logging on Android from property files kept in a log directory, and reloads
 * them whenever those files change. Construction first installs a default configuration that
 * routes records to AndroidLoggingHandler at SEVERE level. It then creates the directory if it is
 * missing, schedules a first read on the RxJava io scheduler and starts a FileObserver on the
 * directory. Each read joins the shared logging.properties with an application-specific file into
 * one stream for LogManager. When neither file exists, it falls back to the default configuration.
 */
package com.fennevik.common.android

import android.content.Context
import android.os.FileObserver
import android.util.Log

import com.fennevik.common.android.log.AndroidLoggingHandler
import com.fennevik.common.log.DefaultImplementation
import com.fennevik.common.utils.tryOrNull

import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.Logger

class AndroidLogImplementation(context: Context) : DefaultImplementation(false) {

    private val application = context.sqoolApplication
    private val mainConfigFile = File(BASE_DIRECTORY, "logging.properties")
    /**
     * The per-application file is named after the context's sqoolApplication value. It is read
     * after logging.properties, so for a key set in both files the value from this file wins when
     * the properties are loaded.
     */
    private val configFile = File(BASE_DIRECTORY, "$application.properties")
    // Read configuration on FS change. Need to keep the reference to avoid gc of the object.
    @Suppress("unused")
    private var configObserver: FileObserver?

    init {
        log(Log.DEBUG, TAG, "Restarting Android handler")
        setDefaultLogLevel()
        if (!BASE_DIRECTORY.exists()) {
            val created = BASE_DIRECTORY.mkdirs()
            log(
                Log.DEBUG,
                TAG,
                "Creation of  $BASE_DIRECTORY_STRING: $created"
            )
        }
        // The first read runs off the constructing thread. Later reads run on the FileObserver's
        // own event thread.
        Schedulers.io().scheduleDirect { readConfig() }

        log(Log.DEBUG, TAG, "Start watching $BASE_DIRECTORY_STRING")

        @Suppress("DuplicatedCode")
        configObserver = object : FileObserver(
            BASE_DIRECTORY_STRING,
            FileObserver.CLOSE_WRITE or FileObserver.DELETE
        ) {
            override fun onEvent(event: Int, path: String?) {
                // Only the two configuration files trigger a reread, and other files in the
                // directory are ignored. Because DELETE is watched too, deleting the application
                // file drops back to the main file alone, or to the default when both are gone.
                if (path == configFile.name || path == mainConfigFile.name) {
                    log(
                        Log.DEBUG,
                        TAG,
                        "Reading config because of change $event on $path"
                    )
                    readConfig()
                }
            }
        }.also { it.startWatching() }
    }

    private fun setDefaultLogLevel() {
        // LogManager loads handler classes by name, so the context class loader must be able to
        // see AndroidLoggingHandler before the configuration is read.
        Thread.currentThread().contextClassLoader = javaClass.classLoader
        val defaultConfig = """handlers=${AndroidLoggingHandler::class.java.name}
.level=${Level.SEVERE.name}
"""
        Log.d(TAG, "Setting log default level to $defaultConfig")
        LogManager.getLogManager().readConfiguration(defaultConfig.byteInputStream())
    }

    private fun getConfigInputStream(): InputStream? {
        val inputStreams = arrayListOf<InputStream>()
        if (mainConfigFile.exists() && mainConfigFile.isFile) {
            inputStreams.add(FileInputStream(mainConfigFile))
        }
        if (configFile.exists() && configFile.isFile) {
            inputStreams.add(FileInputStream(configFile))
        }
        // With both files present, the stream yields the main file's bytes first and then the
        // application file's bytes.
        return when (inputStreams.size) {
            0 -> null
            1 -> inputStreams.first()
            else -> SequenceInputStream(inputStreams[0], inputStreams[1])
        }
    }

    @Suppress("LABEL_NAME_CLASH")
    private fun readConfig() {
        Thread.currentThread().contextClassLoader = javaClass.classLoader
        try {
            var read = false
            // use closes the stream after reading, and closing a SequenceInputStream also closes
            // both underlying file streams.
            getConfigInputStream()?.use {
                LogManager.getLogManager().readConfiguration(it)
                read = true
            }
            if (!read) {
                log(Log.DEBUG, TAG, "$configFile doesn't exist")
                setDefaultLogLevel()
            }
            tryOrNull { Logger.getLogger(TAG) }?.log(Level.INFO, "Logging initialized")
        } catch (e: Exception) {
            // Configuration errors are ignored
        }
    }

    companion object {
        internal const val TAG = "__log__"
        /**
         * Resolved from yinDirectory. The FileObserver in the constructor watches this directory,
         * not the individual files.
         */
        val BASE_DIRECTORY = yinDirectory.resolve("log")
        /**
         * Canonical path with a trailing separator, used as the watched path and in log messages.
         */
        val BASE_DIRECTORY_STRING = BASE_DIRECTORY.canonicalPath + "/"
    }
}
