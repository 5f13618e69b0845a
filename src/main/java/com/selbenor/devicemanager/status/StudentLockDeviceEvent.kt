/*
 * Student lock state as a status event of type DeviceLocked.
 */
package com.selbenor.devicemanager.status

class StudentLockDeviceEvent(locked: Boolean): StatusEvent<Boolean>(STATUS_TYPE, locked) {
    companion object {
        const val STATUS_TYPE = "DeviceLocked"
    }
}
