/*
 * Holds device facts in memory as a map keyed by fact name, loaded once from a JSON array file
 * when the object is built. Reads go straight to that map, while changes go through EditorImpl,
 * which copies the map, edits the copy and on commit swaps it in, rewrites the whole file and
 * emits the new map on factsFlow. handleCommand turns text commands into the same read and edit
 * calls. Because each editor copies the map when created, a commit replaces whatever another
 * commit stored since then.
 */
package com.selbenor.devicemanager.facts

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.selbenor.devicemanager.j2v8.library.FactsUploader
import com.fennevik.common.log.Log
import com.fennevik.common.utils.fromFile
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.NameArgument
import io.reactivex.Maybe
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.threeten.bp.Instant
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Implementation of [DeviceFacts] that stores the facts as a JSON array in [file].
 */
class JsonDeviceFacts(private val file: File, private val gson: Gson, private val factsUploader: FactsUploader) :
    DeviceFacts {

    companion object {
        const val DEFAULT_PREFS_FILE_NAME = "prefs.json"
        private val LOG = Logger.getLogger(JsonDeviceFacts::class.java.name)
        /**
         * The anonymous subclass keeps the generic element type, which erasure would lose, so Gson
         * can rebuild each array entry as a DeviceFact.
         */
        private val LIST_TYPE_TOKEN = object : TypeToken<List<DeviceFact<*>>>() {}
    }

    override val command: String = "facts"
    /**
     * SupervisorJob keeps one failed emit coroutine from cancelling the scope for later commits.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Replaced whole on each write, never mutated, so readers see either the old map or the new
     * one; stays empty if the file is missing or fails to parse.
     */
    private var facts: Map<String, DeviceFact<*>> = emptyMap()
    override val factsSubject: Subject<DeviceFact<*>> = PublishSubject.create()
    /**
     * No replay or buffer is set, so a map emitted while no collector is subscribed is dropped.
     */
    override val factsFlow: MutableSharedFlow<Map<String, DeviceFact<*>>> = MutableSharedFlow()

    init {
        read()
    }

    @Synchronized
    private fun read() {
        if (file.exists()) {
            try {
                // associateBy keeps the last entry per name, so with two facts named "a" in the
                // file the later one wins.
                facts = gson.fromFile<List<DeviceFact<*>>>(file, LIST_TYPE_TOKEN.type)
                    .associateBy(DeviceFact<*>::name)
            } catch (e: Exception) {
                // On a parse failure facts keeps its earlier value and the file is left untouched
                // until the next commit overwrites it.
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.SEVERE, logData.className, logData.toString(), "read(): This should never happen", e)
                }
            }
        } else {
            file.createNewFile()
        }
    }

    @Synchronized
    private fun write(newFacts: Map<String, DeviceFact<*>>) {
        try {
            // Assigned before the file is opened, so the in-memory facts change even when the
            // write then fails.
            facts = newFacts
            FileWriter(file).use {
                // Only the values are written; read rebuilds the keys from each fact's name.
                gson.toJson(newFacts.values, it)
            }
        } catch (e: IOException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "write(): Error while writing prefs", e)
            }
        }
    }

    override fun contains(key: String): Boolean = facts.containsKey(key)

    /**
     * A fact of another type yields null just like a missing key, e.g. getBoolean on a char fact.
     */
    override fun getBoolean(key: String): Boolean? = (facts[key] as? DeviceFact.boolean)?.value
    override fun getString(key: String): String? = (facts[key] as? DeviceFact.char)?.value
    override fun getNumber(key: String): Number? = (facts[key] as? DeviceFact.number)?.value
    override fun getDate(key: String): Instant? = (facts[key] as? DeviceFact.date)?.value
    override fun getJson(key: String): JsonElement? = (facts[key] as? DeviceFact.json)?.value
    /**
     * True only for a stored nil fact; a missing key gives false.
     */
    override fun isNull(key: String): Boolean = facts[key] is DeviceFact.nil

    override fun get(key: String): DeviceFact<*>? = facts[key]
    /**
     * The view belongs to the map current at the call, so a kept reference does not follow later
     * commits.
     */
    override val all: Collection<DeviceFact<*>> get() = facts.values

    override fun edit(): DeviceFacts.Editor = EditorImpl()

    override fun toString(): String {
        return gson.toJson(facts.values, LIST_TYPE_TOKEN.type)
    }

    override fun handleCommand(command: Command): Maybe<*> {
        // Lowercased, so "SET" and "set" select the same branch.
        return when (command.command.lowercase()) {
            "get" -> command.withArguments(gson, NameArgument::class.java) { arg ->
                Maybe.just(get(arg.name))
            }
            "list" -> Maybe.just(facts.values)
            "set" -> command.withArguments(gson, DeviceFact::class.java) { arg ->
                edit().put(arg).commit()
                // Only this command pushes to factsSubject; editor commits made elsewhere do not.
                factsSubject.onNext(arg)
                Maybe.just("ok")
            }
            "remove" -> command.withArguments(gson, NameArgument::class.java) { arg ->
                edit().remove(arg.name).commit()
                Maybe.just("ok")
            }
            "list_exclude" -> command.withArguments(gson, NameArgument::class.java) { arg ->
                val exclude = arg.name.split(",").map { it.trim() }
                Maybe.just(facts
                    .filterKeys { name -> name !in exclude }
                    .values)
            }
            "send" -> {
                factsUploader.uploadFacts(facts.values.toList())
                Maybe.just("ok")
            }
            "clear" -> {
                edit().clear().commit()
                Maybe.just("ok")
            }
            else -> Maybe.just("Unknown command ${command.command}")
        }
    }

    inner class EditorImpl : DeviceFacts.Editor {
        /**
         * Snapshot taken when edit() is called; later changes to facts are not seen.
         */
        private val editableMap = facts.toMutableMap()
        override fun putString(key: String, value: String): DeviceFacts.Editor = apply {
            editableMap[key] = DeviceFact.char(key, value)
        }

        override fun putNumber(key: String, value: Number): DeviceFacts.Editor = apply {
            editableMap[key] = DeviceFact.number(key, value)
        }

        override fun putDate(key: String, value: Instant): DeviceFacts.Editor = apply {
            editableMap[key] = DeviceFact.date(key, value)
        }

        override fun putJson(key: String, value: JsonElement): DeviceFacts.Editor = apply {
            editableMap[key] = DeviceFact.json(key, value)
        }

        override fun putBoolean(key: String, value: Boolean): DeviceFacts.Editor = apply {
            editableMap[key] = DeviceFact.boolean(key, value)
        }

        override fun putNull(key: String): DeviceFacts.Editor = apply {
            editableMap[key] = DeviceFact.nil(key)
        }

        override fun put(fact: DeviceFact<*>): DeviceFacts.Editor = apply {
            editableMap[fact.name] = fact
        }

        override fun remove(key: String): DeviceFacts.Editor = apply {
            editableMap.remove(key)
        }

        override fun clear(): DeviceFacts.Editor = apply {
            editableMap.clear()
        }

        override fun commit() {
            write(editableMap)
            // The emit runs on the IO scope, so commit returns without waiting for collectors,
            // after the file write has finished.
            scope.launch {
                factsFlow.emit(editableMap)
            }
        }
    }

}
