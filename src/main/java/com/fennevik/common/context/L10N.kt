/*
 * Value holder pairing a locale with its language, currency and country codes.
 */
package com.fennevik.common.context

import java.util.Locale

data class L10N(
        val locale: Locale,
        val language: String,
        val currencyCode: String?,
        val countryCode: String? = null)
