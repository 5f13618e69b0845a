package com.fennevik.sqoolcommon.status

/**
 * Changing this string breaks matching against anything keyed by the old value.
 */
const val DEVICE_STATUS_KEY: String = "DEVICE_STATUS_KEY"
