/*
 * Battery charge percentage, sent as a status event of type BatteryLevel.
 */
package com.selbenor.devicemanager.status

class BatteryEvent(level: Int): StatusEvent<Int>(STATUS_TYPE, level){
    companion object{
        const val STATUS_TYPE = "BatteryLevel"
    }
}
