/*
 * Lock state as a status event of type locked.
 */
package com.selbenor.devicemanager.status

class LockDeviceEvent(locked: Boolean): StatusEvent<Boolean>(STATUS_TYPE, locked) {
    companion object {
        const val STATUS_TYPE = "locked"
    }
}
