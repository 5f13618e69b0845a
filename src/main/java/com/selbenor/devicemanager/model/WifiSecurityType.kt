/*
 * Lists Wi-Fi security kinds; each SerializedName equals its value, so Gson and value agree, e.g.
 * WPA is "WPA/WPA2 PSK".
 */
package com.selbenor.devicemanager.model

import com.google.gson.annotations.SerializedName

enum class WifiSecurityType(val value: String) {
    @SerializedName("none")
    NONE("none"),

    @SerializedName("WEP")
    WEP("WEP"),

    @SerializedName("802.1x EAP")
    EAP("802.1x EAP"),

    @SerializedName("WPA/WPA2 PSK")
    WPA("WPA/WPA2 PSK"),

    @SerializedName("802.1x EAP TTLS PAP")
    EAP_TTLS_PAP("802.1x EAP TTLS PAP");

}
