/*
 * Turns MAC randomization on or off in a WifiConfiguration and reports its state, acting only on Q
 * through S_V2. Q and R write 1 when enabling, while S and S_V2 write RANDOMIZATION_ON_SDK31;
 * every level writes RANDOMIZATION_NONE when disabling.
 */
package com.fennevik.sqool.hiddenandroidmethods

import android.net.wifi.WifiConfiguration
import android.os.Build

object WifiConfigurationHidden {

    fun setMacRandomizationEnabled(wifiConfiguration: WifiConfiguration, enabled: Boolean) {
        when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q, Build.VERSION_CODES.R ->
                wifiConfiguration.macRandomizationSetting =
                    if (enabled) 1
                    else WifiConfiguration.RANDOMIZATION_NONE
            Build.VERSION_CODES.S, Build.VERSION_CODES.S_V2 ->
                wifiConfiguration.macRandomizationSetting =
                    if (enabled) RANDOMIZATION_ON_SDK31
                    else WifiConfiguration.RANDOMIZATION_NONE
        }
    }


    /**
     * Any value other than RANDOMIZATION_NONE counts as enabled. Outside Q..S_V2 the result is
     * false without reading the field.
     */
    fun getMacRandomizationEnabled(wifiConfiguration: WifiConfiguration) =
        Build.VERSION.SDK_INT in Build.VERSION_CODES.Q..Build.VERSION_CODES.S_V2 &&
                wifiConfiguration.macRandomizationSetting != WifiConfiguration.RANDOMIZATION_NONE

    private const val RANDOMIZATION_ON_SDK31 = 3
}
