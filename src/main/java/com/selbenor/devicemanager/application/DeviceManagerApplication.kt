/*
 * Bootstraps the process: onCreate installs the Android log backend, starts Koin with the shared
 * modules plus autoStartModule, and runs the rest of start-up on the main thread once the STARTER
 * Single emits. That step configures crash reporting and analytics keyed by the device id, writes
 * an encrypted device id to global settings, relaxes file URI checks, forces several injected
 * components into being and starts the device manager service.
 */
package com.selbenor.devicemanager.application

import androidx.work.Configuration
import com.selbenor.devicemanager.configuration.ScriptWorkerFactory
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.StrictMode
import android.provider.Settings
import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.VERBOSE
import android.util.Log.WARN
import androidx.multidex.MultiDex
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selbenor.devicemanager.DeviceManagerService
import com.selbenor.devicemanager.authentication.AuthenticationManager
import com.selbenor.devicemanager.authentication.AuthenticationNotificationPresenter
import com.selbenor.devicemanager.authentication.AuthenticationWidgetPresenter
import com.selbenor.devicemanager.domain.LogoutUseCase
import com.selbenor.devicemanager.domain.SuspendAppsUntilAuthUseCase
import com.selbenor.devicemanager.injection.STARTER
import com.selbenor.devicemanager.injection.analyticsModule
import com.selbenor.devicemanager.injection.authenticationModule
import com.selbenor.devicemanager.injection.autoStartModule
import com.selbenor.devicemanager.injection.commandHandlersModule
import com.selbenor.devicemanager.injection.deviceFactsGsonModule
import com.selbenor.devicemanager.injection.deviceManagerAppModule
import com.selbenor.devicemanager.injection.noSignInModule
import com.selbenor.devicemanager.injection.payloadExecutorLibrariesModules
import com.selbenor.devicemanager.injection.payloadGarbageCollectorModule
import com.fennevik.common.android.AndroidLogImplementation
import com.fennevik.common.android.AndroidRuntimeContext
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.android.injection.appContextModule
import com.fennevik.common.android.injection.fabricModule
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.injection.connectModule
import com.fennevik.common.injection.gsonModule
import com.fennevik.common.log.Log
import com.fennevik.sqoolcommon.security.OpenSSLUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import unnamed.globalActionModule

class DeviceManagerApplication : Application(), AndroidRuntimeContext.MonitoringOptionsProvider, Configuration.Provider {
    /**
     * Both lazies resolve from the root Koin scope on first access, so they must not be read
     * before startKoin has run in onCreate.
     */
    private val executionContext: ExecutionContext  by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<ExecutionContext>()
    }

    private val authenticationManager: AuthenticationManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoinScope().get<AuthenticationManager>()
    }
    /**
     * Guards initCrashlytics so that repeated calls configure crash reporting and analytics only
     * once.
     */
    private var crashlyticsInitializationDone = false
    private var firebaseAnalytics: FirebaseAnalytics? = null
    override fun getMonitorPreferences(): Boolean = true
    override fun getMonitorNetwork(): Boolean = false
    override fun getMonitorLocale(): Boolean = true
    override fun getMonitorPosition(): Boolean = true
    /** WorkManager builds the script tasks' workers through the scripts' worker factory. */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setWorkerFactory(getKoinScope().get<ScriptWorkerFactory>()).build()

    override fun onCreate() {
        super.onCreate()
        if (Log.sqoolLogImplementation !is AndroidLogImplementation) {
            Log.sqoolLogImplementation = AndroidLogImplementation(this)
        }
        // Koin logs only errors, and autoStartModule is added here on top of the shared MODULES
        // list.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@DeviceManagerApplication)
            modules(MODULES + autoStartModule)
        }.koin.run {
            // The STARTER Single runs on a computation thread and its emission is delivered on the
            // main thread, so initializeApplication runs there and only after it emits.
            scopeRegistry.rootScope.get<Single<Unit>>(STARTER)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ ->
                    initializeApplication()
                }
        }
    }

    private fun initializeApplication() {
        initCrashlytics(this)
        saveDeviceId()
        allowUriExposure()
        initAuthenticationShortcut()
        // The results are discarded, so these lookups serve only to make Koin build the instances,
        // here on the main thread.
        getKoinScope().get<SuspendAppsUntilAuthUseCase>()
        getKoinScope().get<AuthenticationNotificationPresenter>()
        getKoinScope().get<AuthenticationWidgetPresenter>()
        getKoinScope().get<LogoutUseCase>()
        startService(Intent(this, DeviceManagerService::class.java))
    }

    /**
     * Reading the lazy property forces the authentication manager to be resolved now rather than
     * on first use.
     */
    private fun initAuthenticationShortcut() {
        authenticationManager
    }

    private fun initCrashlytics(from: Context?) {
        if (from != null && !crashlyticsInitializationDone) {
            val deviceId = executionContext.deviceId
            VERBOSE { "initializing Crashlytics with $deviceId" }
            FirebaseCrashlytics.getInstance().apply {
                setCrashlyticsCollectionEnabled(true)
                setCustomKey("build_type", "release")
                setCustomKey("GIT_BRANCH", "release/24.02.01_fix_proxy")
                setCustomKey("GIT_HASHCODE", "ef436c44")
                setCustomKey("FLAVOR", "totem_1")
            }
            // Any RxJava error with no subscriber left to receive it is logged as a warning and
            // recorded as a non-fatal exception.
            RxJavaPlugins.setErrorHandler {
                WARN(it) { "RxJava Root exception. Sending to crashlytics" }
                FirebaseCrashlytics.getInstance().recordException(it)
            }

            FirebaseAnalytics.getInstance(this).apply {
                setUserId(deviceId)
                setUserProperty("deviceid", deviceId)
                setUserProperty("build_type", "release")
                // Analytics user property values are capped at 36 characters. The branch string
                // here is shorter, so takeLast keeps it whole.
                setUserProperty("GIT_BRANCH", "release/24.02.01_fix_proxy".takeLast(36))
                setUserProperty("GIT_HASHCODE", "ef436c44")
                setUserProperty("FLAVOR", "totem_1")
                firebaseAnalytics = this

            }

            // The flag is set only after both clients are configured, so a throw above leaves the
            // guard open for another attempt.
            crashlyticsInitializationDone = true
        }
    }


    /**
     * Stores the device id, passed through OpenSSLUtils.cypher, under a fixed global settings key.
     */
    fun saveDeviceId() {
        DEBUG { "Saving encrypted device id on global settings " }
        // Writing global settings needs a system-level permission. A denied write or a failing
        // cipher is caught and logged, so start-up carries on.
        try {
            Settings.Global.putString(
                this@DeviceManagerApplication.contentResolver,
                "selbenor_device_id",
                OpenSSLUtils.cypher(ContextUtils.deviceId(this), "CRYPTO_KEY_PLACEHOLDER")
            )
        } catch (ex: Exception) {
            ERROR(ex) { "Error while writing selbenor serial number: $ex" }
        }

    }

    // Calls the hidden StrictMode method so file:// URIs can be shared without crashing.
    private fun allowUriExposure() {
        // The method is looked up by reflection and invoked statically with a null receiver. If it
        // is absent or inaccessible, the exception is swallowed and nothing changes.
        try {
            StrictMode::class.java.getMethod("disableDeathOnFileUriExposure").invoke(null)
        } catch (ignore: Exception) {
        }
    }

    /**
     * MultiDex is installed here, before onCreate, so classes in secondary dex files can load when
     * Koin and Firebase start.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {

        private const val TAG = "SelbeNorApplication"
        /**
         * Minimum priority for the Int.invoke helpers. Android priorities start at VERBOSE, which
         * is 2, so with 1 every level passes.
         */
        private const val LOG_LEVEL = 1

        val MODULES: List<Module> = listOf(
            gsonModule,
            connectModule,
            noSignInModule,
            analyticsModule,
            appContextModule,
            fabricModule,
            deviceFactsGsonModule,
            payloadExecutorLibrariesModules,
            commandHandlersModule,
            deviceManagerAppModule,
            payloadGarbageCollectorModule,
            globalActionModule,
            authenticationModule
        )

        // Logs the message at this priority when it is at least LOG_LEVEL.
        private inline operator fun Int.invoke(message: () -> String) {
            // The function is inline and takes a lambda, so the message string is built only when
            // the level passes. For example, DEBUG is 3 and 1 <= 3, so its message is logged.
            if (LOG_LEVEL <= this) {
                Log.log(this, TAG, message())
            }
        }

        private inline operator fun Int.invoke(t: Throwable, message: () -> String) {
            if (LOG_LEVEL <= this) {
                Log.log(this, TAG, message(), t)
            }
        }
    }

}
