/*
 * Pairs a payload name with the throwable raised while handling it.
 */
package com.selbenor.devicemanager.configuration

data class PayloadError(val name: String, val error: Throwable)
