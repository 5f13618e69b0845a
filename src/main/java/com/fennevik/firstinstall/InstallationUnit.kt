/*
 * One installation unit: name, payload directory, optional description and JSON options.
 */
package com.fennevik.firstinstall

import com.google.gson.JsonObject

data class InstallationUnit(
    val name: String,
    val payloadDirectory: String,
    val description: String? = null,
    val options: JsonObject? = null
)
