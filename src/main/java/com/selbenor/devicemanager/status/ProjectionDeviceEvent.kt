/*
 * Projection URL as a status event; an empty URL means off.
 */
package com.selbenor.devicemanager.status

class ProjectionDeviceEvent(url: String): StatusEvent<String>(STATUS_TYPE, url) {
    companion object {
        const val STATUS_TYPE = "projection"
    }
}
