package com.selbenor.devicemanager.projection

/**
 * An event of the projection events stream: what changed ([key]) and its new [value].
 */
open class ProjectionImageEvent<T>(val key: String, val value: T)
