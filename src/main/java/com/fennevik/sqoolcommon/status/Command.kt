package com.fennevik.sqoolcommon.status

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Maybe

data class Command(
        val channel: String = "default",
        val category: String = "NOP",
        val command: String = NOP_STRING,
        val arguments: JsonObject? = null
) {
    companion object {
        const val NOP_STRING = "NOP"
        val NOP = Command()
    }

    /**
     * Data-class equality: any command with all default fields and null arguments counts as NOP.
     */
    fun isNOP() = this == NOP

    /**
     * Parses [arguments] into [type] and passes the result to [body];
     * otherwise emits a message describing why the arguments could not be used.
     */
    fun <T> withArguments(gson: Gson, type: Class<T>, body: (T) -> Maybe<*>?)
            = arguments?.let {
        try {
            // A null parse result or a null body result both yield "Empty arguments".
            gson.fromJson(arguments, type)?.let { body(it) ?: Maybe.just("Empty arguments") }
                    ?: Maybe.just("Empty arguments")
        } catch (e: Exception) {
            // Parse failures become an emitted message rather than an error signal.
            Maybe.just("Error while parsing arguments: $e")
        }
    } ?: Maybe.just("No arguments provided")
}
