/*
 * Builds strings from text: it fills {name} placeholders from a map, and turns free text into a
 * lowercase, hyphen-separated ASCII slug, where null or empty input gives "".
 */
@file:JvmName("StringUtils")

package com.fennevik.common.utils

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

private const val simpleFieldStart = "\\{"
private const val fieldEnd = "\\}"
private const val nameGroup = "([^}]+)"
private val NON_LATIN = Pattern.compile("[^\\w_-]")
private val SEPARATORS = Pattern.compile("[\\s\\p{Punct}&&[^-]]")
private val simplePattern = Pattern.compile("$simpleFieldStart$nameGroup$fieldEnd")

fun String.simpleFormat(objects: Map<String, Any>) = format(objects, simplePattern)

/**
 * For example, "Héllo, World!" becomes "Héllo--World-", loses its accent after NFD, and then
 * collapses and trims its hyphens to "hello-world".
 */
val String?.slug: String
    get() = if (this.isNullOrEmpty()) "" else {
        SEPARATORS.matcher(this).replaceAll("-")
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .let { NON_LATIN.matcher(it).replaceAll("") }
            .lowercase(Locale.ENGLISH)
            .replace(Regex("-{2,}"), "-")
            .replace(Regex("^-|-$"), "")
    }
