/*
 * Holds a locked flag and a count of pending scans. scan both increments the count and locks.
 * unScan decrements only when the count is above zero and reports whether it did.
 */
package com.selbenor.devicemanager.utils

class WifiListenerLock {

    var locked = false
    var scanCounter = 0

    fun lock() {
        locked = true
    }

    fun unlock() {
        locked = false
    }

    fun scan() {
        ++scanCounter
        locked = true
    }

    fun unScan(): Boolean {
        if (scanCounter > 0) {
            --scanCounter
            return true
        }
        return false
    }
}
