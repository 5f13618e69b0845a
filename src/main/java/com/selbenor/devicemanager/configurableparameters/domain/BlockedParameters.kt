/*
 * Gson-mapped payload describing blocked parameters. Every field is nullable, so a JSON document
 * that lacks a key leaves that field null.
 */
package com.selbenor.devicemanager.configurableparameters.domain

import com.google.gson.annotations.SerializedName

data class BlockedParameters(
    @SerializedName("is_enabled")
    val isEnabled: Boolean?,
    @SerializedName("parameters_to_block")
    val parametersToBlock: List<String>?,
    @SerializedName("unlock_parameters_code")
    val unlockParametersCode: String?
)
