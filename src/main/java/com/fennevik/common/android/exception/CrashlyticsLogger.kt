/*
 * Implements ExceptionLogger by handing every logged throwable to the shared Firebase Crashlytics
 * instance for recording.
 */
package com.fennevik.common.android.exception

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fennevik.common.exception.ExceptionLogger

class CrashlyticsLogger : ExceptionLogger {
	override fun logException(t: Throwable) {
		FirebaseCrashlytics.getInstance().recordException(t)
	}
}
