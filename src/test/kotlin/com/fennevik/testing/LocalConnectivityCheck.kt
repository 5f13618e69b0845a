package com.fennevik.testing

import android.content.Context
import com.fennevik.common.context.ExecutionContext
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

/**
 * Points the app's connectivity check at the back-end stand-in of [startedAppBackEnd], which
 * answers its `generate_204`: no machine here reaches the internet's host. The app makes its
 * execution context as ever; only the check's base URL is this machine's.
 */
@Implements(className = LocalConnectivityCheck.CONTEXT_UTILS, isInAndroidSdk = false)
class LocalConnectivityCheck {

    @ForType(className = CONTEXT_UTILS)
    interface ContextUtils {
        @Static
        @Direct
        fun createExecutionContext(context: Context): ExecutionContext
    }

    companion object {
        const val CONTEXT_UTILS = "com.fennevik.common.android.ContextUtilsKt"

        @JvmStatic
        @Implementation
        fun createExecutionContext(context: Context): ExecutionContext =
            reflector(ContextUtils::class.java).createExecutionContext(context).copy(connectivityCheckBaseURL = "https://localhost:8099/")
    }
}
