/*
 * Sends tracking events to Firebase Crashlytics as log lines. When it is created and the user is
 * signed in, it tags Crashlytics with the user id, the device id, and the name and email (empty
 * when absent). Each sendEvent merges the global elements into the event's map, drops keys that
 * start with an underscore, and logs the rest as JSON under the event name.
 */
package com.fennevik.common.android.tracking

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.fennevik.common.context.ExecutionContext
import com.fennevik.sqoolcommon.business.UserContext
import com.fennevik.sqoolcommon.tracking.TrackingEvent

class CrashlyticsTracker(
        private val gson: Gson,
        userContext: UserContext,
        executionContext: ExecutionContext
): TrackingEvent.Tracker {
    init {
        if (userContext.isSignedIn) {
            with(FirebaseCrashlytics.getInstance()) {
                setUserId(userContext.userId!!)
                setCustomKey("deviceId", executionContext.deviceId)
                setCustomKey("userName", userContext.userName ?: "")
                setCustomKey("userEmail", userContext.email ?: "")
            }
        }
    }

    override fun sendEvent(event: TrackingEvent, globalElements: Map<String, Any>) {
        // On a key present in both maps, putAll keeps the global value.
        val elements = event.get().apply {
            putAll(globalElements)
        }

        // Skip keys prefixed with an underscore
        val reportElements = elements.filterKeys { key -> key.startsWith("_").not() }
        FirebaseCrashlytics.getInstance().log("event: ${event.name} -> ${gson.toJson(reportElements)}")
    }
}
