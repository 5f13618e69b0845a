/*
 * Defines one shared string key for tracking events.
 */
package com.fennevik.sqoolcommon.util

const val EXTRA_TRACKING_EVENT = "trackingEvent"
