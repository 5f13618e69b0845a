package com.fennevik.common.context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fennevik.common.log.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The Preferences implementation uses some JSON file to store
 * the values. It has an API similar to SharedPreferences but
 * with some differences: a FileWriter operation is done on
 * every commit so this should be used sporadically.
 */
class JsonPreferences(private val file: File?, private val gson: Gson) : Preferences {

    /**
     * Replaced as a whole and never changed in place, so a reader always sees either the old map
     * or the new one.
     */
    private var preferences: Map<String, Any?> = HashMap()

    init {
        read()
    }

    /**
     * read() and write() lock this instance; the getters do not lock and just read the current map
     * reference.
     */
    @Synchronized
    private fun read() {
        // With no file, or a file not yet created, preferences start empty; nothing is written
        // until the first commit.
        if (file == null || !file.exists()) {
            preferences = HashMap()
            return
        }
        var reader: FileReader? = null
        try {
            reader = FileReader(file)
        } catch (e: FileNotFoundException) {
            //We know the file exists, it should never happen
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "read(): This should never happen", e)
            }
            // If the file cannot be opened, the map held before this call is kept.
            return
        }
        try {
            preferences = gson.fromJson(reader, TYPE_TOKEN.type)
        } finally {
            try {
                // Not null here, because a failed open has already returned above.
                reader!!.close()
            } catch (e: IOException) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.SEVERE, logData.className, logData.toString(),
                            "read(): Error while closing stream", null as Throwable?)
                }
            }

        }
    }

    @Synchronized
    private fun write(newValues: Map<String, Any?>) {
        // Without a file the values live only in memory, as with from(json).
        if (file == null) {
            preferences = newValues
            return
        }
        try {
            FileWriter(file).use { gson.toJson(newValues, it) }
            // Swapped in only after the file write succeeds; on IOException the old values stay
            // and this commit's edits are lost.
            preferences = newValues
        } catch (e: IOException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "write(): Error while writing prefs", e)
            }
        }

    }

    override fun contains(key: String): Boolean {
        return preferences.containsKey(key)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        val value = preferences[key]
        // A missing key, a null value or a value of another type returns the default.
        return if (value is Boolean) {
            value
        } else {
            defaultValue
        }
    }

    override fun getString(key: String, defValue: String?): String? {
        val value = preferences[key]
        return if (value is String) {
            value
        } else {
            defValue
        }
    }

    override fun getInt(key: String, defValue: Int): Int {
        val value = preferences[key]
        // Gson reads every number back as a Double, so any number is converted.
        return if (value is Number) {
            value.toInt()
        } else {
            defValue
        }
    }

    override fun getLong(key: String, defValue: Long): Long {
        val value = preferences[key]
        // Gson reads every number back as a Double, so any number is converted.
        return if (value is Number) {
            value.toLong()
        } else {
            defValue
        }
    }

    override fun getFloat(key: String, defValue: Float): Float {
        val value = preferences[key]
        // Gson reads every number back as a Double, so any number is converted.
        return if (value is Number) {
            value.toFloat()
        } else {
            defValue
        }
    }

    override fun edit(): Preferences.Editor {
        return EditorImpl()
    }

    override fun toString(): String {
        return gson.toJson(preferences, TYPE_TOKEN.type)
    }

    /**
     * Edits stay in a copy until commit(), and commit() writes this editor's whole map, replacing
     * anything another editor committed after this one was created.
     */
    private inner class EditorImpl : Preferences.Editor {

        // Starts from the current values so a commit keeps the keys that were not edited
        private val editableMap = LinkedHashMap<String, Any?>(preferences)

        override fun putString(key: String, value: String?): Preferences.Editor {
            // A null value keeps the key, so contains() is true while getString() returns the
            // default.
            editableMap[key] = value
            return this
        }

        override fun putInt(key: String, value: Int): Preferences.Editor {
            editableMap[key] = value
            return this
        }

        override fun putLong(key: String, value: Long): Preferences.Editor {
            editableMap[key] = value
            return this
        }

        override fun putFloat(key: String, value: Float): Preferences.Editor {
            editableMap[key] = value
            return this
        }

        override fun putBoolean(key: String, value: Boolean): Preferences.Editor {
            editableMap[key] = value
            return this
        }

        override fun remove(key: String): Preferences.Editor {
            editableMap.remove(key)
            return this
        }

        override fun clear(): Preferences.Editor {
            //TODO: Support it when it will be necessary
            return this
        }

        override fun commit() {
            write(editableMap)
        }

    }

    companion object {

        const val DEFAULT_PREFS_FILE_NAME = "prefs.json"

        private val LOG = Logger.getLogger(JsonPreferences::class.java.name)

        /**
         * The empty anonymous subclass lets Gson see the generic Map type at runtime.
         */
        private val TYPE_TOKEN = object : TypeToken<Map<String, Any>>() {

        }

        /**
         * The constructor first loads an empty map, which is then replaced by the parsed JSON;
         * commits never touch disk.
         */
        fun from(json: String): JsonPreferences {
            val preferences = JsonPreferences(null, Gson())
            preferences.preferences = preferences.gson.fromJson<Map<String, Any>>(json, TYPE_TOKEN.type)
            return preferences
        }
    }

}
