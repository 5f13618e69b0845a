/*
 * Represents a named device value with an optional timestamp as a sealed family, with one subclass
 * each for booleans, strings, instants, nulls, numbers and raw JSON. Every subclass passes its
 * arguments to the base constructor, which also builds a map of the three properties. The json
 * subclass can narrow itself through real, which inspects the Gson element and rebuilds it as the
 * most specific subclass.
 */
package com.selbenor.devicemanager.facts

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import org.threeten.bp.Instant
import kotlin.jvm.Transient

sealed class DeviceFact<T>(val name: String, val value: T?, val timestamp: Instant? = Instant.now()) {
    /**
     * Marked transient so that Gson, which skips transient fields by default, does not serialize
     * this copy of the properties.
     */
    @Transient
    internal val map: Map<String, Any?> = mapOf("name" to name, "value" to value, "timestamp" to timestamp)

    class boolean(name: String, value: Boolean, timestamp: Instant? = Instant.now())
        : DeviceFact<Boolean>(name, value, timestamp)

    open class char(name: String, value: String, timestamp: Instant? = Instant.now())
        : DeviceFact<String>(name, value, timestamp)

    class date(name: String, value: Instant, timestamp: Instant? = Instant.now())
        : DeviceFact<Instant>(name, value, timestamp)

    class nil(name: String, timestamp: Instant? = Instant.now())
        : DeviceFact<String>(name, value = null, timestamp)

    class number(name: String, value: Number, timestamp: Instant? = Instant.now())
        : DeviceFact<Number>(name, value, timestamp)

    open class json(name: String, value: JsonElement, timestamp: Instant? = Instant.now()): DeviceFact<JsonElement>(name, value, timestamp) {
        // Converts the JSON value into the most specific fact type it represents
        val real: DeviceFact<*>
            get() {
                // A null timestamp is replaced by the current time, so every narrowed fact carries
                // one.
                val timestamp = this.timestamp ?: Instant.now()
                return when {
                    value == null -> nil(name, timestamp)
                    // Arrays and objects cannot be narrowed further, so they stay json as a fresh
                    // instance.
                    value.isJsonArray || value.isJsonObject -> json(name, value, timestamp)
                    value.isJsonNull -> nil(name, timestamp)
                    else -> {
                        val primitive: JsonPrimitive = value.asJsonPrimitive
                        when {
                            primitive.isBoolean -> boolean(name, primitive.asBoolean, timestamp)
                            primitive.isNumber -> number(name, primitive.asNumber, timestamp)
                            else -> {
                                val asString = primitive.asString
                                try {
                                    // Any string that Instant.parse accepts as an ISO-8601 instant
                                    // becomes a date; anything else falls back to char.
                                    date(name, Instant.parse(primitive.asString), timestamp)
                                } catch (e: Exception) {
                                    // For example, the JSON string "42" is not a number primitive
                                    // and fails Instant.parse, so it ends up here as char.
                                    char(name, asString!!, timestamp)
                                }
                            }
                        }
                    }
                }
            }
    }
}
