/*
 * Formats an instant as an ISO date-time string at UTC, including the offset.
 */
package com.selbenor.devicemanager.utils

import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

fun Instant.toIsoString() : String = this.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_DATE_TIME)
