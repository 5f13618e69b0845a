/*
 * Lists proxy modes; Gson reads and writes each by its SerializedName string, which matches its
 * value.
 */
package com.selbenor.devicemanager.model

import com.google.gson.annotations.SerializedName

enum class ProxyType(val value: String) {
    @SerializedName("none")
    NONE("none"),

    @SerializedName("manual")
    MANUAL("manual"),

    @SerializedName("automatic")
    AUTO("automatic");
}
