/*
 * Shortcut that starts a chainable Builder for an EVENT-type tracking event with the given name.
 */
package com.fennevik.sqoolcommon.tracking

fun event(name : String) = Builder(TrackingEvent.Type.EVENT, name)
