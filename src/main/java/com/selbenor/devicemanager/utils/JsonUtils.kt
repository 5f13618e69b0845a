/*
 * Reports whether Gson can parse a string into a given class, turning any thrown exception into
 * false.
 */
package com.selbenor.devicemanager.utils

import com.google.gson.GsonBuilder

object JsonUtils {
    fun <T> isValidJson(json: String, type: Class<T>): Boolean {
        return try {
            val gson = GsonBuilder().create()
            gson.fromJson<T>(json, type)
            true
        } catch (e: Exception) {
            false
        }
    }
}
