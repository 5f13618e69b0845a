/*
 * Wraps a single parameters string as a data class value.
 */
package com.selbenor.devicemanager.annoy

data class SettingsArguments(
    val parameters: String,
)
