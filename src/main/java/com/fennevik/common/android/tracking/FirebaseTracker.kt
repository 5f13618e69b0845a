/*
 * Forwards tracking events to Firebase Analytics. sendEvent merges the event's elements with the
 * global elements, updates the user id and user properties when the id changes, and then branches
 * on event type. Screen events set the current screen on an Activity, and other events are logged
 * with their non-underscore elements. lastUserId is the only state kept between calls.
 */
package com.fennevik.common.android.tracking

import android.app.Activity
import android.content.Context

import com.google.firebase.analytics.FirebaseAnalytics
import com.fennevik.common.log.Log
import com.fennevik.sqoolcommon.tracking.TrackingEvent

class FirebaseTracker(context: Context) : TrackingEvent.Tracker {
	private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
	
	companion object {
		// This key also starts with USER_PREFIX, so manageUser excludes it explicitly when
		// collecting user properties.
		const val USER_ID_KEY = "_user_id"
		const val USER_PREFIX = "_user_"
		const val ACTIVITY_KEY = "_activity"
		
		private const val TAG = "FirebaseTracker"
		private const val LOG_LEVEL = 1
		
		// Logs the message when the receiver level does not exceed LOG_LEVEL
		private inline operator fun Int.invoke(message: () -> String) {
			if(this <= LOG_LEVEL) {
				Log.log(LOG_LEVEL, TAG, message())
			}
		}
		
		private inline operator fun Int.invoke(t: Throwable, message: () -> String) {
			if(this <= LOG_LEVEL) {
				Log.log(LOG_LEVEL, TAG, message(), t)
			}
		}
	}
	
	/**
	 * Starts as null, so layers without a user id cause no Firebase calls until an id first
	 * appears.
	 */
	private var lastUserId: String? = null
	
	/**
	 * User properties are pushed only when the user id changes; property changes under the same id
	 * are not resent. A non-String value under USER_ID_KEY counts as null.
	 */
	private fun manageUser(layer: Map<String, Any>) {
		val userId = layer[USER_ID_KEY] as? String
		if(userId != lastUserId) {
			firebaseAnalytics.setUserId(userId)
			layer.keys.filter { it.startsWith(USER_PREFIX) && it != USER_ID_KEY }.forEach {
				// For example, "_user_age" is sent as the user property "age".
				val key = it.removePrefix(USER_PREFIX)
				val value = layer[it]
				firebaseAnalytics.setUserProperty(key, value?.toString())
			}
			lastUserId = userId
		}
	}
	
	override fun sendEvent(event: TrackingEvent, globalElements: Map<String, Any>) {
		// Global elements are put after the event's own elements, so the global value wins on a
		// shared key.
		val elements = event.get().apply {
			putAll(globalElements)
		}
		manageUser(elements)
		// A screen event with no Activity under ACTIVITY_KEY, or with a name starting with
		// "unset_", sends nothing.
		if(event.type == TrackingEvent.Type.SCREEN) {
			(elements[ACTIVITY_KEY] as? Activity)?.apply { 
				if(!event.name.startsWith("unset_")) {
					firebaseAnalytics.setCurrentScreen(this, event.name, null)
				}
			}
		} else {
			try {
				// Keys starting with "_", such as the user and activity keys, are internal and are
				// left out of the event parameters.
				firebaseAnalytics.logEvent(
					event.name,
					ExtrasBuilder.from(elements.filter { !it.key.startsWith("_") }).toBundle()
				)
			} catch(e: Exception) {
			}
		}
	}
}
