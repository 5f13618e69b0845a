/*
 * Device categories that Gson serializes under lowercase keys, such as phone for Smartphone.
 */
package com.fennevik.common.context

import com.google.gson.annotations.SerializedName

enum class DeviceType {
    @SerializedName("phone")
    Smartphone,

    @SerializedName("tablet")
    Tablet,

    @SerializedName("other")
    Other;

    val isTablet get() = this == Tablet
}
