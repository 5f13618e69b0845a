/*
 * Treats two Wi-Fi configurations as equal, returning 0, when SSID, protocols, key management,
 * ciphers, auth algorithms, pre-shared key and proxy all match, and returns -1 otherwise. It
 * therefore detects differences but gives no ordering. Two nulls compare as equal. Proxies are
 * compared through toString, where a null proxy reads as "null".
 */
package com.selbenor.devicemanager.utils

import android.net.wifi.WifiConfiguration

class WifiConfigurationComparator : Comparator<WifiConfiguration> {

    override fun compare(first: WifiConfiguration?, second: WifiConfiguration?): Int {
        return when {
            first?.SSID == second?.SSID
                    && first?.allowedProtocols == second?.allowedProtocols
                    && first?.allowedKeyManagement == second?.allowedKeyManagement
                    && first?.allowedPairwiseCiphers == second?.allowedPairwiseCiphers
                    && first?.allowedGroupCiphers == second?.allowedGroupCiphers
                    && first?.preSharedKey == second?.preSharedKey
                    && first?.allowedAuthAlgorithms == second?.allowedAuthAlgorithms
                    && first?.allowedPairwiseCiphers == second?.allowedPairwiseCiphers
                    && (first?.httpProxy.toString()) == (second?.httpProxy.toString())
            -> 0
            else -> -1
        }
    }

}
