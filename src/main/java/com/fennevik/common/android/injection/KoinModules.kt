/*
 * Builds two Koin modules that wire up the app's shared services. appContextModule supplies the
 * execution and runtime contexts, a main-thread Handler, Rx schedulers named "main" and "io",
 * Firebase Analytics tagged with the device id, and an EventLogger. That logger passes each event
 * to every registered EventVisitor, may log it through java.util.logging, and then sends it to
 * Analytics. fabricModule resolves ExecutionContext from appContextModule, so the two modules must
 * be loaded together.
 */
package com.fennevik.common.android.injection

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieSyncManager
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fennevik.common.android.AndroidRuntimeContext
import com.fennevik.common.android.createExecutionContext
import com.fennevik.common.android.exception.CrashlyticsLogger
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.log.Event
import com.fennevik.common.log.EventLogger
import com.fennevik.common.log.EventVisitor
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.logging.Level
import java.util.logging.Logger
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val appContextModule: Module = module {
    single<ExecutionContext> {
        val context = androidContext().createExecutionContext()
        // Runs only once, when ExecutionContext is first resolved, because single definitions are
        // created lazily and then cached.
        CookieSyncManager.createInstance(androidContext())
        context
    }
    // createdAtStart makes monitoring begin when Koin starts rather than on first injection.
    single<RuntimeContext>(createdAtStart = true) {
        AndroidRuntimeContext(androidContext()).apply { startMonitoring() }
    }

    single { Handler(Looper.getMainLooper()) }
    single<Scheduler>(named("main")) { AndroidSchedulers.mainThread() }
    single<Scheduler>(named("io")) { Schedulers.io() }

    single {
        FirebaseAnalytics.getInstance(androidContext()).apply {
            setUserId(get<ExecutionContext>().deviceId)
        }
    }

    single<EventLogger> {
        // Visitors are collected once, when the logger is built, and reused for every event.
        val visitors = getAll<EventVisitor>()
        object : EventLogger {
            override fun logEvent(event: Event) {
                visitors.forEach { it.visitEvent(event) }
                val level = Level.FINE
                // Checking the global logger first avoids the call-site lookup when FINE is
                // disabled.
                if (Logger.getGlobal().isLoggable(level)) {
                    val data = Log.getLogData(3)
                    // If the logger lookup throws, tryOrNull yields null and the log line is
                    // skipped.
                    tryOrNull { Logger.getLogger(data.tag) }
                        ?.takeIf { it.isLoggable(level) }
                        ?.logp(
                            level,
                            data.className,
                            data.toString(),
                            "Sending crashlytics event ${event.name}",
                            null as Throwable?
                        )
                }
                val analytics = get<FirebaseAnalytics>()
                analytics.logEvent(event.name, Bundle().apply {
                    event.stringAttributes.forEach { (key, value) ->
                        putString(key, value)
                    }
                    // toInt truncates, so a Double value of 2.9 is sent as 2.
                    event.numberAttributes.forEach { (key, value) ->
                        putInt(key, value.toInt())
                    }
                })
            }
        }
    }
}

val fabricModule = module {
    single {
        // The !! makes resolution throw if initializeApp returns null.
        FirebaseApp.initializeApp(androidContext())!!.also {
            val context = get<ExecutionContext>()
            FirebaseCrashlytics.getInstance().apply {
                // Crash reports are collected only when the context reports production.
                setCrashlyticsCollectionEnabled(context.isProduction)
                setUserId(context.deviceId)
                setCustomKey("deviceid", context.deviceId)
            }
        }
    }
    single { CrashlyticsLogger() }
}
