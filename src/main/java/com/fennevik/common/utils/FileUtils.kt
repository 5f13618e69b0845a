/*
 * Returns a file's text, or empty for null, missing or directory files.
 */
package com.fennevik.common.utils

import java.io.File

val File?.text: String get() = if (this != null && exists() && !isDirectory) {
    readText() ?: ""
} else ""
