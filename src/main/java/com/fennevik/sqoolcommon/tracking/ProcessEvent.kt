package com.fennevik.sqoolcommon.tracking

/**
 * A step of the device's work (a configuration received, a download, a script run...), named by
 * its type, that the status screen follows.
 */
open class ProcessEvent<T>(val type: String, val value: T) {
    override fun toString() = "$type: $value"
}
