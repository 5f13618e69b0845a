/*
 * Lists the kinds of trigger, each with a string. Gson maps JSON strings to constants through
 * SerializedName, while value is a separate property that mostly repeats that string.
 */
package com.selbenor.devicemanager.model

import com.google.gson.annotations.SerializedName

enum class TriggerType(val value: String) {

    @SerializedName("boot")
    BOOT("boot"),

    @SerializedName("configuration")
    CONFIGURATION("configuration"),

    @SerializedName("application_add")
    APPLICATION_ADD("application_add"),

    @SerializedName("application_remove")
    APPLICATION_REMOVE("application_remove"),

    @SerializedName("connectivity_gain")
    CONNECTIVITY_GAIN("connectivity_gain"),

    /**
     * Gson uses "disconnect" here, but value holds "connectivity_loss".
     */
    @SerializedName("disconnect")
    CONNECTIVITY_LOSS("connectivity_loss"),

    @SerializedName("wifi_add")
    WIFI_ADD("wifi_add"),

    @SerializedName("wifi_remove")
    WIFI_REMOVE("wifi_remove"),

    /**
     * Gson uses "wifi_change" here, but value holds "wifi_changed".
     */
    @SerializedName("wifi_change")
    WIFI_CHANGED("wifi_changed"),

    @SerializedName("package_changed")
    PACKAGE_CHANGED("package_changed"),

    @SerializedName("schedule")
    SCHEDULE("schedule"),


}
