/*
 * Shutdown schedule; a null hour or minute never matches the clock.
 */
package com.selbenor.devicemanager.broadcast

data class ShutdownParams(
    val isActive: Boolean,
    val hourOfTheDay: Int?,
    val minute: Int?
)
