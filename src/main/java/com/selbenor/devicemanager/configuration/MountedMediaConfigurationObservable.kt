/*
 * Turns media mount and unmount platform events into configuration maps read from a signed file on
 * the mounted directory, and also provides a starting map from the current removable media
 * directory. On a mount, configurationFromMediaRoot verifies the file against the certificate,
 * parses it with Gson, rewrites local URLs to point into the directory, and records that
 * directory. On an unmount, an empty map is emitted only when the unmounted path is the recorded
 * directory. Both initialValue and the observable go through configurationFromMediaRoot, so they
 * share lastDirectoryContainingConfiguration.
 */
package com.selbenor.devicemanager.configuration

import android.content.Context
import com.google.gson.Gson
import com.selbenor.devicemanager.model.JarPayloadItem
import com.selbenor.devicemanager.model.PlatformEvent
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.encryption.Encryption
import com.fennevik.common.log.Log
import io.reactivex.Observable
import java.io.File
import java.security.cert.X509Certificate
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Observes configurations stored in mounted media directories.
 *
 * The configuration file should be stored in
 * `[MEDIA_ROOT]/[SDCARD_CONFIGURATION_FILE]`
 */
class MountedMediaConfigurationObservable(
        private val context: Context,
        private val gson: Gson,
        platformEventsObservable: Observable<PlatformEvent>,
        private val certificate: X509Certificate) : KeyedObservable<String, Map<String, JarPayloadItem>> {

    companion object {
        private val LOG = Logger.getLogger(ConfigurationTopicHandler::class.java.name)

        const val SDCARD_CONFIGURATION_FILE = ".selbenor/configuration/config.jws"
    }

    /**
     * Set only after a configuration has been verified and parsed; it is never cleared here.
     */
    private var lastDirectoryContainingConfiguration: File? = null

    /**
     * Serves as this source's key and as the URL prefix that configurationFromMediaRoot rewrites
     * in each localUrl.
     */
    override val key: String = "sdcard://"

    /**
     * Observable for mounted media path events.
     *
     * The second value of the `Pair` indicates if the media has been mounted/unmounted.
     */
    private val mountedMediaObservable: Observable<Pair<File, Boolean>> = platformEventsObservable
            .filter { (it.type == PlatformEvent.Type.MEDIA_MOUNTED) or (it.type == PlatformEvent.Type.MEDIA_UNMOUNTED) }
            .map { Pair(it.getMediaPath(), it.type == PlatformEvent.Type.MEDIA_MOUNTED) }

    override val observable = mountedMediaObservable
            .flatMap {
                val path = it.first
                val payloads: Observable<Map<String, JarPayloadItem>>
                // A mount that yields no verified configuration emits nothing, so subscribers keep
                // their previous value.
                payloads = if (it.second) {
                    configurationFromMediaRoot(path)
                            ?.let { payloads -> Observable.just(payloads) } ?:
                    Observable.empty()

                } else {
                    // File equality compares abstract paths, so the unmount path must match the
                    // stored mount path exactly for the removal to be reported.
                    if (lastDirectoryContainingConfiguration == path) {
                        // if a directory was mounted containing the configuration file we send an event about the removal
                        Observable.just(mapOf())
                    } else {
                        Observable.empty()
                    }
                }

                return@flatMap payloads
            }

    /**
     * Recomputed on every read, so it touches the disk each time and can also update
     * lastDirectoryContainingConfiguration.
     */
    override val initialValue: Map<String, JarPayloadItem>?
        get() = ContextUtils.getRemovalMediaDirectory(context)?.let {
            configurationFromMediaRoot(it)
        }

    private fun configurationFromMediaRoot(path: File): Map<String, JarPayloadItem>? {
        if (path.exists() and path.isDirectory) {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(),
                        "Mounted directory with path ${path.absolutePath}. Looking for configuration items...", null as Throwable?)
            }
            val configurationFile = path.resolve(SDCARD_CONFIGURATION_FILE)
            if (configurationFile.exists() and configurationFile.isFile) {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(),
                            "Reading configuration file ${configurationFile.absolutePath}...", null as Throwable?)
                }

                // Returns null when the file cannot be verified against the certificate, and the
                // method then falls through to return null.
                val configuration = Encryption.loadAndVeryFile(certificate, configurationFile)

                if (configuration != null) {
                    // The !! throws if Gson yields null, and that error propagates through the
                    // flatMap to subscribers.
                    val payloads = gson.fromJson<Map<String, JarPayloadItem>>(
                            configuration, ConfigurationItemObserver.TYPE)!!

                    for (entry in payloads) {
                        val localUrl = entry.value.payload.localUrl
                        localUrl?.let {
                            entry.value.payload.localUrl = localUrl.replace(
                                    key, "file://${path.absolutePath}/")
                        }
                    }
                    lastDirectoryContainingConfiguration = path
                    // Entries are ordered by their string keys.
                    return payloads.toSortedMap()
                }
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(),
                            "Configuration file ${configurationFile.absolutePath} doesn't exist !", null as Throwable?)
                }
            }
        }
        // Reached when the directory or file is missing or verification fails.
        return null
    }
}

/**
 * Get the mounted media path from the given `PlatformEvent`.
 */
fun PlatformEvent.getMediaPath() = File(intent!!.data!!.path)
