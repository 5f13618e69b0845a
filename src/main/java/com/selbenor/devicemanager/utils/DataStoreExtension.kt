package com.selbenor.devicemanager.utils

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

// ============================================================
// DataStore Extensions – convenient helpers
// ============================================================

/**
 * Retrieve a key's value asynchronously (one-shot), or null if absent.
 */
suspend fun <T> DataStore<Preferences>.getValue(key: Preferences.Key<T>): T? {
    // Takes only the first snapshot emitted and stops collecting, so later changes are not
    // observed.
    return data.map { prefs ->
            prefs[key]
        }.firstOrNull()
}

/**
 * setValue key value asynchronously
 */
suspend fun <T> DataStore<Preferences>.setValue(key: Preferences.Key<T>, value: T) {
    // The edit runs as one atomic read-modify-write.
    edit { prefs ->
        prefs.set(key, value)
    }
}

/**
 * Remove key value asynchronously
 */
suspend fun <T> DataStore<Preferences>.removeKey(key: Preferences.Key<T>) {
    edit { prefs ->
        prefs.remove(key)
    }
}

/**
 * map DataStore<Preferences> as flow of Prefs values
 */
fun <T> DataStore<Preferences>.mapKey(key: Preferences.Key<T>): Flow<T?> {
    return data.map { prefs ->
        prefs[key]
    }
}

/**
 * map DataStore<Preferences> as flow of Prefs values, using default when the key is absent
 */
fun <T> DataStore<Preferences>.mapKey(
    key: Preferences.Key<T>,
    default: T
): Flow<T> {
    return data.map { prefs ->
        prefs[key] ?: default
    }
}

/**
 * map JSON string into any POJO type using Gson;
 * emits null when the key is absent or the JSON cannot be parsed
 */
inline fun <reified T> DataStore<Preferences>.mapJsonKey(
    key: Preferences.Key<String>,
    gson: Gson = Gson()
): Flow<T?> {
    // The anonymous subclass captures the full generic type, so T such as List<Foo> keeps its
    // element type for Gson instead of being erased.
    val typeToken = object : TypeToken<T>() {}.type

    return data.map { prefs ->
        val json = prefs[key] ?: return@map null
        // Malformed or mismatched JSON yields null instead of throwing and ending the flow.
        runCatching {
            gson.fromJson<T>(json, typeToken)
        }.getOrNull()
    }
}

/**
 * Retrieve a JSON POJO value as one-shot suspend function
 */
suspend inline fun <reified T> DataStore<Preferences>.getJsonValue(
    key: Preferences.Key<String>,
    gson: Gson = Gson()
): T? {
    return mapJsonKey<T>(key, gson).firstOrNull()
}

/**
 * Save a POJO object as JSON string into DataStore
 */
suspend fun <T> DataStore<Preferences>.setJsonValue(
    key: Preferences.Key<String>,
    value: T,
    gson: Gson = Gson()
) {
    // A null value is written as the string "null", which reads back as null.
    val json = gson.toJson(value)
    setValue(key, json)
}
