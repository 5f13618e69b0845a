/*
 * Turns the MQTT "configuration" topic list into one merged configuration map. Each new list
 * creates a ConfigurationItemObserver per topic. Their maps, together with the mounted-media one,
 * are merged and passed through whenFilter. A map is written to the device configuration file only
 * when its digest changes, and configurationObservable emits the stored file before these live
 * maps. The "scripts" topic list becomes script contexts the same way, with one ScriptItemObserver
 * per topic. The streams and handleCommand share currentItems and configurationDigest.
 */
package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.fennevik.common.utils.Digest
import com.fennevik.sqoolcommon.util.digest
import java.io.File
import com.selbenor.devicemanager.configuration.GlobalConfigCommand.CLEAR_CONFIGURATIONS
import com.selbenor.devicemanager.configuration.GlobalConfigCommand.UPDATE_CONFIGURATIONS
import com.selbenor.devicemanager.model.JarPayloadItem
import com.selbenor.devicemanager.utils.deviceConfigurationFile
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.sqoolcommon.configuration.ConfigurationApi
import com.fennevik.sqoolcommon.mqtt.ConfigurationItem
import com.fennevik.sqoolcommon.mqtt.MQTTManager
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.annimon.stream.Stream
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.collections.emptyList
import kotlin.collections.emptyMap

/**
 * Serializes the item once and compares the digest of that JSON with the stored one, using the
 * stored algorithm. The file is rewritten only on a difference. The passed Digest is updated in
 * place, so the next call compares against what was just written. Saving the same map twice
 * therefore writes once, and the second call returns false.
 */
internal fun <T> Gson.saveItemIfModified(item: T, file: File, digest: Digest): Boolean {
    val json = toJson(item)
    val newDigest = json.digest(digest.algorithm)
    if (newDigest != digest.digest) {
        file.writeText(json)
        digest.digest = newDigest
        return true
    }
    return false
}

class ConfigurationTopicHandler(
    private val context: ExecutionContext,
    private val mqttManager: MQTTManager,
    private val gson: Gson,
    private val configurationApi: ConfigurationApi,
    downloadTransformer: PayloadDownloadTransformer,
    private val processEventObserver: Observer<ProcessEvent<*>>,
    mountedMediaConfigurationObservable: MountedMediaConfigurationObservable,
    globalConfigActionObservable: Observable<GlobalConfigAction>,
    whenFilter: WhenFilter
) :
    CommandHandler {
    private var currentItems: List<ConfigurationItem>? = null
    override val command = "conf"

    /**
     * Holds the digest of the last configuration read or written. loadConfiguration replaces it,
     * and saveItemIfModified mutates it in place.
     */
    private var configurationDigest: Digest = Digest()

    private var mqttConfigurationsObservable: Observable<List<KeyedObservable<String, Map<String, JarPayloadItem>>>> =
        getDeviceObservable().filterGlobalConfig(
            globalConfigActionObservable,
            UPDATE_CONFIGURATIONS,
            CLEAR_CONFIGURATIONS,
            emptyList<ConfigurationItem>()
        )
            // Only let a new topic list through when it differs from the current one
            .filter { items ->
                val changed = currentItems?.let { it != items } ?: true
                // The list is stored even when unchanged, so each comparison uses the latest list.
                // For example, [A, B] passes, a second [A, B] is dropped, then [A] passes. The
                // first list always passes because currentItems starts as null.
                currentItems = items
                changed
            }
            .map { items ->
                processEventObserver.onNext(ConfigurationListEvent(items))
                if (LOG.isLoggable(Level.FINE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "Received " + items.size + " configuration topic. Creating observers...",
                        null as Throwable?
                    )
                }
                // Builds fresh observers for every list that passes, one per topic, each fed the
                // text of that topic's messages.
                items.map {
                    ConfigurationItemObserver(
                        context.filesDirectory,
                        it,
                        mqttManager
                            .subscribeOn(it.topic)
                            .map { message -> message.text }.filterGlobalConfig(
                            globalConfigActionObservable,
                            UPDATE_CONFIGURATIONS
                        ),
                        configurationApi,
                        gson
                    )
                }
            }

    /**
     * startWith makes a first emission before any topic list arrives, so the mounted-media
     * configuration is combined from the start.
     */
    private val combinedConfigurationObservable: Observable<Collection<KeyedObservable<String, Map<String, JarPayloadItem>>>> =
        mqttConfigurationsObservable
            .startWith(emptyList<KeyedObservable<String, Map<String, JarPayloadItem>>>())
            .map {
                if (LOG.isLoggable(Level.FINE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(), "Merging ", null as Throwable?)
                }
                it.toMutableList().apply {
                    add(mountedMediaConfigurationObservable)
                }
            }

    /**
     * debounce keeps only the last combination of a burst, so changes arriving within one second
     * of each other are merged and saved once.
     */
    private val hotConfigurationObservable: Observable<Map<String, JarPayloadItem>> =
        combinedConfigurationObservable
            .subscribeOn(Schedulers.io())
            .compose(ObservableCollectionTransformer())
            .debounce(1L, TimeUnit.SECONDS)
            .map { configurationMap ->
                if (LOG.isLoggable(Level.FINE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "Reducing " + configurationMap.size + " configuration maps...",
                        null as Throwable?
                    )
                }
                // The empty case is handled separately because reducing an empty stream yields an
                // empty Optional, and get would throw.
                if (configurationMap.isEmpty()) {
                    emptyMap<String, JarPayloadItem>()
                } else {
                    // Merges maps in the collection's order, with later maps overriding equal
                    // keys: {a=1} then {a=2, b=3} gives {a=2, b=3}. Sorting by key makes the same
                    // entries produce the same JSON, and so the same digest.
                    Stream.of(configurationMap).reduce { acc, other ->
                        val result = acc.toMutableMap()
                        result.putAll(other)
                        result
                    }.get().toSortedMap()
                }
            }
            .compose(whenFilter)
            .filter { conf ->
                if (LOG.isLoggable(Level.FINE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "save Configurations (" + conf.size + ")",
                        null as Throwable?
                    )
                }
                // Passes a map on only when its JSON differs from the last one saved or loaded,
                // writing the file as a side effect.
                gson.saveItemIfModified(
                    conf,
                    context.deviceConfigurationFile,
                    configurationDigest
                )
            }

    // Emits the stored configuration first, then the live updates
    val configurationObservable: Observable<Map<String, JarPayloadItem>> =
        hotConfigurationObservable.startWith(
            Observable.fromCallable {
                // Runs at subscription, and startWith finishes this source before subscribing to
                // the live one. The file is therefore read, and configurationDigest set, before
                // any live map is compared with it.
                loadConfiguration()
            }.filterGlobalConfig(
                globalConfigActionObservable,
                UPDATE_CONFIGURATIONS,
                CLEAR_CONFIGURATIONS,
                emptyMap<String, JarPayloadItem>()
            ).take(1)
        )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                // Reports every map passed on, stored or live, on the main thread and before
                // downloadTransformer. share makes all subscribers use one upstream chain.
                processEventObserver.onNext(NewConfigurationEvent(it))
            }
            .compose(downloadTransformer)
            .share()

    private fun getDeviceObservable(): Observable<List<ConfigurationItem>> {
        return mqttManager.topicObservable<List<ConfigurationItem>>("configuration", emptyList())
    }

    /**
     * Unlike the configuration list, script topic lists are not deduplicated. switchMap drops the
     * previous list's observers when a new list arrives.
     */
    val scriptsObservable: Observable<ScriptContext> =
        mqttManager.topicObservable<List<ConfigurationItem>>("scripts", emptyList()).filterGlobalConfig(
            globalConfigActionObservable,
            UPDATE_CONFIGURATIONS
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .switchMap { items: List<ConfigurationItem> ->
                if (LOG.isLoggable(Level.FINE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "Received " + items.size + " scripts topic. Creating observers...",
                        null as Throwable?
                    )
                }
                Observable.merge(items.map {
                    ScriptItemObserver(
                        context.filesDirectory,
                        it,
                        mqttManager.subscribeOn(it.topic).map { message -> message.text }.filterGlobalConfig(
                            globalConfigActionObservable,
                            UPDATE_CONFIGURATIONS
                        ),
                        configurationApi,
                        gson
                    )
                        .scriptObservable
                })
            }.share()

    internal companion object {
        @JvmStatic
        private val LOG: Logger = Logger.getLogger(ConfigurationTopicHandler::class.java.name)
    }

    /**
     * Replaces configurationDigest with the MD5 of the file's text as a side effect, so a later
     * save of identical content is skipped. A missing file gives an empty map and leaves the
     * digest as it was.
     */
    private fun loadConfiguration(): Map<String, JarPayloadItem> {
        val sqoolConfigurationFile = context.deviceConfigurationFile
        return if (sqoolConfigurationFile.exists()) {
            if (LOG.isLoggable(Level.FINE)) {
                val logData: LogData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "Reading global configuration $sqoolConfigurationFile",
                    null as Throwable?
                )
            }
            val jsonString = sqoolConfigurationFile.readText()
            configurationDigest =
                Digest("MD5", jsonString.digest("md5"))
            // A null result from Gson becomes an empty map; otherwise the entries are sorted by
            // key, the same order the live stream saves in.
            gson
                .fromJson<Map<String, JarPayloadItem>>(
                    jsonString,
                    ConfigurationItemObserver.TYPE
                )?.toSortedMap() ?: emptyMap<String, JarPayloadItem>()
        } else {
            emptyMap<String, JarPayloadItem>()
        }
    }

    /**
     * Commands are matched ignoring case; an unknown command is answered with its text as given.
     */
    override fun handleCommand(command: Command): Maybe<*> {
        return when (command.command.lowercase(Locale.ROOT)) {
            "config" -> {
                // Rereads the file instead of returning the last emitted map, and so also resets
                // configurationDigest.
                Maybe.just(loadConfiguration())
            }
            "digest" -> {
                Maybe.just(configurationDigest)
            }
            "groups" -> {
                Maybe.just(currentItems)
            }
            else -> Maybe.just("Unknown command " + command.command)
        }
    }
}
