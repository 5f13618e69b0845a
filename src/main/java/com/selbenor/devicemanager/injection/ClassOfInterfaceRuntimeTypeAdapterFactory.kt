package com.selbenor.devicemanager.injection

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.reflect.KClass

/**
 * Reads JSON of [typeOfInterface] into the subtype registered for the tag in its "name" field, and
 * writes an instance of a registered subtype as that subtype; any other tag or instance is left
 * to the common adapter, the one Gson has next for [typeOfInterface].
 */
class ClassOfInterfaceRuntimeTypeAdapterFactory<T : Any>(
    private val typeOfInterface: KClass<T>,
    private val subtypeTags: MutableMap<KClass<out T>, String>
) : TypeAdapterFactory {
    fun registerSubtype(subtype: KClass<out T>, tag: String) = apply { subtypeTags[subtype] = tag }

    override fun <R : Any?> create(gson: Gson, type: TypeToken<R>): TypeAdapter<R>? {
        if (type.rawType != typeOfInterface.java) return null
        val commons = gson.getDelegateAdapter(this, type)
        @Suppress("UNCHECKED_CAST")
        val adapters = subtypeTags.keys.associateWith { gson.getDelegateAdapter(this, TypeToken.get(it.java)) as TypeAdapter<R> }
        val byTag = adapters.mapKeys { subtypeTags.getValue(it.key) }
        return object : TypeAdapter<R>() {
            override fun write(out: JsonWriter, value: R?) =
                (value?.let { adapters[it::class as KClass<*>] } ?: commons).write(out, value)

            override fun read(reader: JsonReader): R? {
                val json = JsonParser.parseReader(reader)
                val tag = (json as? JsonObject)?.get("name")?.takeIf { it.isJsonPrimitive }?.asString
                return (byTag[tag] ?: commons).fromJsonTree(json)
            }
        }
    }
}

fun <T : Any> classOfInterfaceRuntimeTypeAdapterFactory(typeOfInterface: KClass<T>, defaultSubtypeToCommons: Map<KClass<out T>, String>) =
    ClassOfInterfaceRuntimeTypeAdapterFactory(typeOfInterface, defaultSubtypeToCommons.toMutableMap())
