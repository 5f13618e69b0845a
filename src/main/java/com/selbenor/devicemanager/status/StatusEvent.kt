package com.selbenor.devicemanager.status

/**
 * A change of the device's status: what changed ([type]) and its new [value].
 */
open class StatusEvent<T>(val type: String, val value: T)
