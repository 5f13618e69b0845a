/*
 * Immutable input for one script run: where it lives, its main source text, and optional metadata.
 * Trigger defaults to "script" and id to -1.
 */
package com.fennevik.scriptrunner

import com.google.gson.JsonObject

import java.io.File

data class ScriptContext(
        val baseDirectory: File,
        val mainSource: String,
        val name: String? = null,
        val options: JsonObject? = null,
        val trigger: String? = "script",
        val id: Int = -1,
        val description: String? = null
)
