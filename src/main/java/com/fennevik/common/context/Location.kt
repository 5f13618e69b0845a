/*
 * Value holder for a position fix with its provider and timestamp.
 */
package com.fennevik.common.context

import org.threeten.bp.Instant

data class Location(
	    val latitude: Double,
	    val longitude: Double,
	    val provider: String?,
	    val timestamp: Instant)
