/*
 * Adapts Android's default SharedPreferences to the app's Preferences interface. Reads forward
 * directly to SharedPreferences. edit() returns a new editor that wraps one
 * SharedPreferences.Editor and returns itself from every mutator, so calls can chain. Changes stay
 * pending until commit is called.
 */
package com.fennevik.common.android

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.fennevik.common.context.Preferences

class AndroidPreferences(context: Context) : Preferences {

    /**
     * Resolved once at construction, so every read and edit goes to the same default preferences
     * file.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun contains(key: String) = preferences.contains(key)
    override fun getBoolean(key: String, defaultValue: Boolean) = preferences.getBoolean(key, defaultValue)
    override fun getString(key: String, defValue: String?) = preferences.getString(key, defValue)
    override fun getInt(key: String, defValue: Int) = preferences.getInt(key, defValue)
    override fun getLong(key: String, defValue: Long) = preferences.getLong(key, defValue)
    override fun getFloat(key: String, defValue: Float) = preferences.getFloat(key, defValue)
    override fun edit(): Preferences.Editor = EditorImpl()

    private inner class EditorImpl : Preferences.Editor {
        // Each EditorImpl owns one Android editor, so changes made through separate edit() calls
        // are batched and applied separately.
        private val editor = preferences.edit()
        override fun putString(key: String, value: String?): Preferences.Editor {
            editor.putString(key, value)
            return this
        }

        override fun putInt(key: String, value: Int): Preferences.Editor {
            editor.putInt(key, value)
            return this
        }

        override fun putLong(key: String, value: Long): Preferences.Editor {
            editor.putLong(key, value)
            return this
        }

        override fun putFloat(key: String, value: Float): Preferences.Editor {
            editor.putFloat(key, value)
            return this
        }

        override fun putBoolean(key: String, value: Boolean): Preferences.Editor {
            editor.putBoolean(key, value)
            return this
        }

        override fun remove(key: String): Preferences.Editor {
            editor.remove(key)
            return this
        }

        override fun clear(): Preferences.Editor {
            editor.clear()
            return this
        }

        override fun commit() {
            // apply updates the in-memory values at once and writes to disk in the background.
            // Unlike Android's commit, it does not block and reports no success or failure.
            editor.apply()
        }
    }
}
