package com.fennevik.common.utils

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Date

/**
 * Gson writes a Date as ISO 8601 with milliseconds, in UTC, and reads any form that
 * String.parseDate knows.
 */
class DateAdapterFactory : TypeAdapterFactory {

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != Date::class.java) return null
        @Suppress("UNCHECKED_CAST")
        return DateAdapter as TypeAdapter<T>
    }

    private object DateAdapter : TypeAdapter<Date>() {
        override fun write(out: JsonWriter, value: Date?) {
            if (value == null) out.nullValue() else out.value(synchronized(DATEFORMAT_ISO_8601_WITH_MILLISEC) { DATEFORMAT_ISO_8601_WITH_MILLISEC.format(value) })
        }

        override fun read(reader: JsonReader): Date? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return reader.nextString().parseDate
        }
    }
}
