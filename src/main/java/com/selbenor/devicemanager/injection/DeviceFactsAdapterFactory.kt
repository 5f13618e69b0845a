package com.selbenor.devicemanager.injection

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.selbenor.devicemanager.facts.DeviceFact
import org.threeten.bp.Instant

/**
 * Writes a [DeviceFact] as its name, value and timestamp, and reads one back as the most specific
 * fact its value makes ([DeviceFact.json.real]). Facts of other classes, such as [Ip], are left to
 * Gson's own adapter.
 */
class DeviceFactsAdapterFactory : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != DeviceFact::class.java && type.rawType.declaringClass != DeviceFact::class.java) return null
        @Suppress("UNCHECKED_CAST")
        return object : TypeAdapter<DeviceFact<*>>() {
            override fun write(out: JsonWriter, fact: DeviceFact<*>?) {
                if (fact == null) out.nullValue() else gson.toJson(gson.toJsonTree(fact.map), out)
            }

            override fun read(reader: JsonReader): DeviceFact<*>? {
                val json = gson.fromJson<JsonElement>(reader, JsonElement::class.java)
                if (json == null || !json.isJsonObject) return null
                val fact = json.asJsonObject
                val timestamp = fact.get("timestamp")?.takeUnless { it.isJsonNull }?.let { gson.fromJson(it, Instant::class.java) }
                return DeviceFact.json(fact.get("name").asString, fact.get("value") ?: JsonNull.INSTANCE, timestamp).real
            }
        } as TypeAdapter<T>
    }
}
