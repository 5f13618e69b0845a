/*
 * Carries a payload name, a percent value and a completion flag.
 */
package com.selbenor.devicemanager.configuration

data class PayloadProgress(val name: String, val percent: Int, val complete: Boolean)
