package com.fennevik.common.android.tracking

import android.os.Bundle

/**
 * Turns event elements into Bundle extras, each by its type; other values go as their text.
 */
class ExtrasBuilder private constructor(private val elements: Map<String, Any?>) {

    fun toBundle() = Bundle().apply {
        elements.forEach { (key, value) ->
            when (value) {
                null -> putString(key, null)
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Double -> putDouble(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
                else -> putString(key, value.toString())
            }
        }
    }

    companion object {
        fun from(elements: Map<String, Any?>) = ExtrasBuilder(elements)
    }
}
