/*
 * Keeps one JSON configuration file per environment on disk and publishes its parsed contents as a
 * hot stream that replays the latest value. The constructor wipes the config folder and connects
 * the stream at once, so seeding runs during construction. Seeding copies the bundled asset, or
 * the payload copy if the asset fails, and records the app version. After that, the file itself
 * and then each file event are checked: a deleted file is restored, and its MD5 is compared with
 * the last digest. Only changed content is parsed with Gson and emitted.
 */
package com.fennevik.sqoolcommon.configuration

import com.google.gson.Gson
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.log.Log
import com.fennevik.common.utils.Digest
import com.fennevik.common.utils.fromFile
import com.fennevik.common.utils.md5
import com.fennevik.common.utils.tryOrNull
import io.reactivex.Single
import io.reactivex.observables.ConnectableObservable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.lang.reflect.Type
import java.util.logging.Level
import java.util.logging.Logger

class ConfigurationObservable<T>(private val executionContext: ExecutionContext,
                                 private val runtimeContext: RuntimeContext,
                                 internal val gson: Gson,
                                 private val type: Type) {

    /**
     * Cleared on every construction, so the config, digest and version files never outlive an
     * instance, while the payload folder below is kept.
     */
    val configurationFolder: File = executionContext.filesDirectory.resolve("config")
        .apply {
            deleteRecursively()
            mkdirs()
        }

    val configurationPayloadFolder: File = executionContext.filesDirectory.resolve("config_payload")
        .apply {
            mkdirs()
        }

    val name = "config_${executionContext.environment}.json"
    val file = File(configurationFolder, name)
    val payloadFile = File(configurationPayloadFolder, name)

    val digestFilename = ".digest.$name"
    val digestFile = File(configurationFolder, digestFilename)

    val versionFilename = ".version.$name"
    val versionFile = File(configurationFolder, versionFilename)

    internal var digest = Digest()

    /**
     * A missing version file reads as 0, which counts as a version mismatch for any nonzero
     * versionCode.
     */
    private val fileVersion: Int
        get() = if (versionFile.exists()) versionFile.readText().toInt() else 0

    /**
     * Properties initialize in declaration order, so digest and the file paths exist before this
     * chain is built, and replay(1) lets late subscribers get the current configuration.
     */
    val observable: ConnectableObservable<T> = Single.fromCallable {
        if (fileVersion != executionContext.versionCode) {
            // the stored configuration is missing or was written by another app version
            if (!file.exists()) {
                try {
                    copyFromAssets()
                } catch (e: IOException) {
                    // A missing asset surfaces as FileNotFoundException, an IOException, and falls
                    // back to the payload copy.
                    copyPayloadConfiguration()
                }
            } else {
                // Keeps the existing file and only stamps it with the current version.
                versionFile.writeText(executionContext.versionCode.toString())
            }
        }
    }.flatMapObservable {
        // if we are ok at this point, we will load the file
        // also... we will need to start listening to changes...
        runtimeContext.fileObservable(file)
            .startWith(file)
            .filter {
                if (!it.exists()) {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(Level.FINE, logData.className, logData.toString(),
                            "Configuration file $file has been deleted. Replacing with asset file...",
                            null as Throwable?)
                    }

                    try {
                        copyFromAssets()
                    } catch (e: IOException) {
                        copyPayloadConfiguration()
                    }
                }

                val md5 = file.md5
                // Equal hashes drop the event, so a rewrite with identical content emits nothing.
                if (digest.digest != md5.digest) {
                    // save digest and return true
                    this.digest = md5

                    FileWriter(digestFile)
                        .use {
                            gson.toJson(digest, it)
                        }

                    true
                } else {
                    false
                }
            }
    }.map {
        // A parse failure yields null here, and !! turns it into an error that ends the stream.
        loadFile()!!
    }.replay(1)

    init {
        // Connecting here subscribes immediately, so seeding runs on the constructing thread.
        observable.connect()
    }

    private fun loadDigest(): Digest = tryOrNull {
        gson.fromFile<Digest>(digestFile, Digest::class.java)
    } ?: Digest()

    private fun loadFile() = tryOrNull {
        gson.fromFile<T>(file, type)
    }

    internal fun copyPayloadConfiguration() {
        // copyTo fails when the target exists, and a failed asset copy can leave an empty file
        // behind.
        if (file.exists()) {
            file.delete()
        }

        payloadFile.copyTo(file)

        versionFile.writeText(executionContext.versionCode.toString())
    }

    internal fun copyFromAssets() {
        // Opening the stream creates or truncates the file before the asset is looked up.
        FileOutputStream(file)
            .use {
                (runtimeContext.getStaticAssetInputStream(name) ?: throw FileNotFoundException(name))
                    .copyTo(it)
            }

        versionFile.writeText(executionContext.versionCode.toString())
    }

    private fun clean() {
        if (file.exists()) {
            file.delete()
        }

        if (digestFile.exists()) {
            digestFile.delete()
        }

        if (versionFile.exists()) {
            versionFile.delete()
        }
    }

    companion object {
        internal val LOG: Logger = Logger.getLogger(ConfigurationObservable::class.java.name)
    }

}
