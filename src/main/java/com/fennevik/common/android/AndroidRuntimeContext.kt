package com.fennevik.common.android

import android.content.Context
import android.telephony.TelephonyManager

import java.util.Currency
import java.util.Locale
import java.util.logging.Logger

private val LOG = Logger.getLogger("AndroidRuntimeContext")

private fun Locale.getCurrencyCode() = try {
    Currency.getInstance(this).currencyCode
} catch (e: IllegalArgumentException) {
    // Falls back to the French currency when the locale has none
    Currency.getInstance(Locale.FRANCE).currencyCode
}

/**
 * Gives NETWORK_TYPE_UNKNOWN when no TelephonyManager is available.
 */
private fun Context.getNetworkType() =
    (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
