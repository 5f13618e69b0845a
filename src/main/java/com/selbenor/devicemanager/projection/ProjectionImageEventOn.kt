package com.selbenor.devicemanager.projection

/**
 * Passes the fixed name "projectionOn" and the given flag to ProjectionImageEvent.
 */
class ProjectionImageEventOn(value: Boolean) : ProjectionImageEvent<Boolean>("projectionOn", value)
