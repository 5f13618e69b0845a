/*
 * Keeps a local copy of one configuration item in step with the digests announced on a string
 * stream. Each announced string becomes a Digest, and only one that differs from the stored digest
 * starts a download through the API. The body is written to a temporary file while being hashed,
 * checked against that digest, parsed, then moved over the main file, and the digest is saved
 * beside it. Subscribers share one stream of parsed values, while initialValue reads the current
 * file or falls back to default.
 */
package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.fennevik.common.log.Log
import com.fennevik.common.utils.Digest
import com.fennevik.common.utils.fromFile
import com.fennevik.common.utils.text
import com.fennevik.common.utils.tryOrNull
import com.fennevik.sqoolcommon.configuration.ConfigurationApi
import com.fennevik.sqoolcommon.mqtt.ConfigurationItem
import io.reactivex.Observable
import io.reactivex.Single
import okio.buffer
import okio.sink
import java.io.File
import java.io.FileWriter
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.min
import kotlin.math.pow

open class MQTTItemObserver<T>(
          baseDirectory: File,
          val item: ConfigurationItem,
          source: Observable<String>,
    private val api: ConfigurationApi,
          private val gson: Gson,
          private val type: Type,
    override val key: String = item.topic,
    private val default: T? = null,
          extension: String = "json"
) : KeyedObservable<String, T> {
    override val observable: Observable<T>
    override val initialValue: T?
        get() = loadItem() ?: default
    /**
     * The topic's first character is dropped, so topic "/a/b" maps to "a/b.json" under
     * baseDirectory; an empty topic makes substring(1) throw.
     */
    val file = baseDirectory.resolve("${item.topic.substring(1)}.$extension")
    private val newFile = baseDirectory.resolve("${item.topic.substring(1)}.new")
    private val digestFile = baseDirectory.resolve("${item.topic.substring(1)}.digest")
    /**
     * Any failure reading the saved digest is logged and replaced by a fresh Digest(), so the next
     * differing announcement triggers a download.
     */
    private var digest = try {
        gson.fromFile<Digest>(digestFile, Digest::class.java)
    } catch (e: Exception) {
        if (LOG.isLoggable(Level.WARNING)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.WARNING, logData.className, logData.toString(), "Error while reading digest: $e", null as Throwable?)
        }
        Digest()
    }
    /**
     * Shared by every download attempt; it sets the backoff exponent and is reset after a success.
     */
    private var retryCount = 0

    init {
        // switchMap drops a pending download or retry wait when a newer digest arrives, and
        // share() lets all subscribers use one upstream subscription.
        observable = source
                .map { Digest(it) }
                // Only download when the announced digest differs from the stored one
                .filter { it != digest }
                .switchMap { newDigest ->
                    downloadItemAndHash(newDigest)
                            .doOnSuccess {
                                // Resetting makes the next failure start again at the shortest
                                // delay.
                                retryCount = 0
                                if (LOG.isLoggable(Level.FINE)) {
                                    val logData = Log.getLogData(3)
                                    LOG.logp(Level.FINE, logData.className, logData.toString(),
                                            "topic ${item.topic}: Fetched ${item.url} -> $file, hash $digest", null as Throwable?)
                                }
                            }
                            .toObservable()
                            .retryWhen { errors ->
                                errors.flatMap { error ->
                                    if (LOG.isLoggable(Level.SEVERE)) {
                                        // The delay is min(2^retryCount * 4, 256) seconds with
                                        // post-increment, so waits go 4, 8, 16 … 256, reached at
                                        // retryCount 6, and retries continue indefinitely.
                                        val logData = Log.getLogData(3)
                                        LOG.logp(Level.SEVERE, logData.className, logData.toString(),
                                                "Error while fetching ${item.url} for topic ${item.topic}", error)
                                    }
                                    // Exponential backoff, capped at MAX_DELAY seconds
                                    Observable.timer(min(2.0.pow(retryCount++) * START_DELAY, MAX_DELAY).toLong(), TimeUnit.SECONDS)
                                }
                            }
                }
                .share()
    }

    /**
     * Any returned error, whether a missing body, a hash mismatch or an unparseable file, goes to
     * retryWhen in the caller and is retried with backoff.
     */
    private fun downloadItemAndHash(newDigest: Digest): Single<T> {
        val call = api.downloadFile(item.url)

        return call.toSingle().flatMap { response ->
            if (response.body() != null) {
                val hashingSource = newDigest.hashingSource(response.body()!!.source())

                // Topics with slashes map to nested paths, so parent directories may need
                // creating.
                newFile.parentFile.mkdirs()
                if (newFile.exists())
                    newFile.delete()

                newFile.sink().use { fileSink ->
                    fileSink.buffer().use { fileBufferedSink ->
                        fileBufferedSink.writeAll(hashingSource)
                        fileBufferedSink.flush()
                    }
                }

                // The hash is complete only after writeAll has pulled the whole body through
                // hashingSource.
                val hash = hashingSource.hash.hex()
                if (hash == newDigest.digest) {
                    // On a parse failure the main file and the stored digest stay unchanged.
                    val item = loadItem(newFile) ?: return@flatMap Single.error<T>(BadConfigurationFileException("Bad file on ${this.item.topic}"))
                    if (file.exists())
                        file.delete()
                    newFile.renameTo(file)
                    // The in-memory digest is updated before saving, so the filter ignores repeats
                    // of this announcement even if writing the digest file fails.
                    digest = newDigest
                    FileWriter(digestFile).use { gson.toJson(digest, it) }
                    Single.just(item)
                } else {
                    Single.error(BadConfigurationFileException(
                            "Downloaded file is bad.\n" +
                                    "Waiting for ${newDigest.digest}, \n" +
                                    "Got $hash \n" +
                                    "${newFile.text}"))
                }
            } else Single.error(Throwable("Cannot download file"))
        }
    }

    /**
     * Returns null when the file is missing or when reading or parsing throws, since tryOrNull
     * swallows the exception.
     */
    private fun loadItem(file: File = this.file): T? {
        if (!file.exists()) return null
        return tryOrNull {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(), "Reading existing $file", null as Throwable?)
            }
            // For String the raw text is returned unparsed.
            if (type == String::class.java) file.readText() as T
            else gson.fromFile<T>(file, type)
        }
    }

    companion object {
        /**
         * Both delays are in seconds.
         */
        private const val MAX_DELAY = 256.0
        private const val START_DELAY = 4.0
        val LOG: Logger = Logger.getLogger(MQTTItemObserver::class.java.name)
    }
}
