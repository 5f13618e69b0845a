/*
 * Gives scripts a global facts object that can set, read, remove, clear, list and upload device
 * facts. The constructor does all the work: it creates the object, attaches it to the runtime and
 * registers each function on it. Each write opens a fresh editor and commits once, and reads turn
 * stored facts back into JS objects through v8Object. Setting a JSON object under one special key
 * also updates the preferences repository.
 */
package com.selbenor.devicemanager.j2v8.library

import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.eclipsesource.v8.utils.V8ObjectUtils
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParameters
import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.facts.DeviceFacts
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.arrayOf
import com.fennevik.scriptrunner.jsonString
import com.fennevik.scriptrunner.libraries.BaseLibraryImpl
import com.fennevik.scriptrunner.register
import com.fennevik.scriptrunner.registerVoid
import kotlinx.coroutines.runBlocking
import org.threeten.bp.Instant
import java.util.logging.Logger

class FactsLibraryImpl(
    facts: DeviceFacts,
    executor: InternalScriptExecutor,
    factsUploader: FactsUploader,
    private val preferencesRepository: PreferencesRepository,
) : BaseLibraryImpl(executor) {

    companion object {
        val LOG: Logger = Logger.getLogger(FactsLibraryImpl::class.java.name)
    }

    init {
        V8Object(runtime).apply {
            runtime.add("facts", this)
            // Ties the release of the facts object to the release of the runtime.
            runtime.registerResource(this)

            // Needs a key and a value, and any extra arguments are ignored; the value's V8 type
            // chooses the editor method, and a type not listed below throws.
            registerVoid("setFact") { _, params ->
                if (params.length() < 2) {
                    throw IllegalArgumentException("Bad number or arguments")
                }
                val editor = facts.edit()
                val key = params.getString(0)
                when (params.getType(1)) {
                    V8Value.BOOLEAN -> editor.putBoolean(key, params.getBoolean(1))
                    // Integer, byte and double values all go to the same number setter.
                    V8Value.INTEGER -> editor.putNumber(key, params.getInteger(1))
                    V8Value.BYTE -> editor.putNumber(key, params.getByte(1))
                    V8Value.DOUBLE -> editor.putNumber(key, params.getDouble(1))
                    V8Value.STRING -> editor.putString(key, params.getString(1))
                    V8Value.V8_ARRAY -> params.getArray(1).let {
                        editor.putJson(key, parser.parse(it.jsonString))
                    }
                    V8Value.V8_OBJECT -> {
                        val jsonObject = params.getObject(1)
                        try {
                            // If calling getDate on the object returns a number, the object is
                            // stored as a date, with that number read as epoch milliseconds; if
                            // the call throws, the object is treated as plain JSON.
                            val date = jsonObject.executeDoubleFunction("getDate", runtime.arrayOf())
                            editor.putDate(key, Instant.ofEpochMilli(date.toLong()))
                        } catch (e: Exception) {
                            val json = parser.parse(jsonObject.jsonString)
                            // Preferences are updated before the fact is written, so a payload
                            // that cannot be mapped throws here and the fact is never committed.
                            setPreferencesThroughFactJSApi(key, json)
                            editor.putJson(key, json)
                        }
                    }
                    V8Value.NULL,
                    V8Value.UNDEFINED ->
                        editor.putNull(key)

                    else -> throw IllegalArgumentException("Bad argument")
                }
                editor.commit()
            }
            register("getFact") { _, params ->
                if (params.length() < 1) {
                    throw IllegalArgumentException("Bad number or arguments")
                }
                val key = params.getString(0)
                // The script gets null when no fact has this key.
                facts[key].v8Object(runtime)
            }
            register("removeFact") { _, params ->
                if (params.length() < 1) {
                    throw IllegalArgumentException("Bad number or arguments")
                }
                val key = params.getString(0)
                facts.edit().remove(key).commit()
                // Reports true whether or not the key existed.
                true
            }
            registerVoid("clear") { _, _ ->
                facts.edit().clear().commit()
            }
            register("list") { _, _ ->
                V8ObjectUtils.toV8Array(runtime, facts.all.map { it.v8Object(runtime) })
            }
            registerVoid("uploadFacts") { _, params ->
                if (params.length() < 1) {
                    throw IllegalArgumentException("Bad number or arguments")
                }
                val callback = params.getObject(0)
                if (callback !is V8Function) {
                    throw IllegalArgumentException("Callback must be a method")
                }
                // The callback is registered with the executor before the upload is handed a list
                // copy of the current facts, and it is called with true as soon as uploadFacts
                // returns.
                executor.registerCallback(callback)
                factsUploader.uploadFacts(facts.all.toList(), this@FactsLibraryImpl)
                resultCallback(callback, true)
            }
        }
    }

    /**
     * Only the blocked_parameters key has an effect: its JSON is mapped to BlockedParameters and
     * saved, and the script thread waits until the repository call finishes; any other key does
     * nothing.
     */
    internal fun setPreferencesThroughFactJSApi(key: String, json: JsonElement) {
        return runBlocking {
            when (key){
                "blocked_parameters" -> {
                    val blockedParameters = Gson().fromJson(json, BlockedParameters::class.java)
                    preferencesRepository.setBlockedParameters(blockedParameters)
                }
            }
        }
    }

    /**
     * This is declared after init, but the callbacks read it only when a script calls them, which
     * is after construction has finished.
     */
    private val parser = JsonParser()
}
