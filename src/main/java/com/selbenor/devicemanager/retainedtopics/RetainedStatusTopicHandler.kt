package com.selbenor.devicemanager.retainedtopics

/**
 * What the retained class-devices status topic says of the device: locked by the student lock,
 * projecting; a null field is left out of the published JSON.
 */
data class RetainedStatusTopicHandler(
    var locked: RetainedLockStatus? = null,
    var projection: RetainedProjectionStatus? = null
)

/** The device is under the student lock. */
object RetainedLockStatus

/** The device projects its screen at [url]. */
data class RetainedProjectionStatus(val url: String)
