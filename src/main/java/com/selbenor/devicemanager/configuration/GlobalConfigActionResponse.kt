/*
 * Gson maps the JSON field global_action to a nullable action string.
 */
package com.selbenor.devicemanager.configuration

import com.google.gson.annotations.SerializedName

data class GlobalConfigActionResponse(
        @SerializedName("global_action")
        val globalAction: String?)
