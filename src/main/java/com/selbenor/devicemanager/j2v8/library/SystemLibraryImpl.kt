/*
 * Gives scripts in a J2V8 runtime access to Android device functions by building a JavaScript
 * object named android and attaching Kotlin lambdas to it while the library is constructed.
 * Synchronous calls such as battery, location, accounts and admin state return V8 values directly.
 * Scheduling, cancellation and delay instead take a JavaScript callback as their last argument,
 * register it with the executor, and report later through resultCallback or errorCallback.
 * Periodic tasks go through WorkManager, where the script-supplied name serves as the unique work
 * name, a tag and the worker's input.
 */
package com.selbenor.devicemanager.j2v8.library

import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.await
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.utils.V8ObjectUtils
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.configuration.EnvironmentSwitcherManager
import com.selbenor.devicemanager.configuration.ScriptWorker
import com.selbenor.devicemanager.utils.getConfiguredAccounts
import com.selbenor.devicemanager.utils.getCurrentApplication
import com.selbenor.devicemanager.utils.getInstalledApplications
import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.log.Log
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.injectClass
import com.fennevik.scriptrunner.injectObject
import com.fennevik.scriptrunner.libraries.BaseLibraryImpl
import com.fennevik.scriptrunner.register
import com.fennevik.scriptrunner.registerVoid
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * The constructor parameters are not stored as fields; they are used only inside the lambdas built
 * in init, which capture them.
 */
class SystemLibraryImpl(
    context: Context,
    runtimeContext: RuntimeContext,
    annoyUserManager: AnnoyUserManager,
    executor: InternalScriptExecutor,
    environmentSwitcherManager: EnvironmentSwitcherManager
) : BaseLibraryImpl(executor) {

    companion object {
        /**
         * Each log call below first checks isLoggable, so Log.getLogData and the message string
         * are built only when that level is enabled.
         */
        val LOG: Logger = Logger.getLogger(SystemLibraryImpl::class.java.name)
    }

    /**
     * Holds the subscription from the most recent switchToEnvironment call; each new call
     * overwrites it.
     */
    private var disposable: Disposable? = null

    init {

        // V8 objects hold native handles; registerResource hands this one to the runtime, which
        // releases it together with the runtime.
        val android = V8Object(runtime)
        runtime.add("android", android)
        runtime.registerResource(android)

        // If the application list comes back null, the safe calls skip the conversion and the
        // script receives null instead of an empty array.
        android.register("getInstalledApplications") { _, _ ->
            context.getInstalledApplications()?.map { it.v8Object(runtime) }
                ?.let { it1 -> V8ObjectUtils.toV8Array(runtime, it1) }
        }
        android.register("getBatteryLevel") { _, _ ->
            val bm = (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?)!!
            // BATTERY_PROPERTY_CAPACITY reports the remaining charge as a percentage, for example
            // 57.
            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }
        android.register("isBatteryCharging") { _, _ ->
            val bm = (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?)!!
            bm.isCharging
        }

        // Returns null to the script when the runtime context has no location yet.
        android.register("getLocation") { _, _ ->
            runtimeContext.location?.v8Object(runtime)
        }

        // Expects (minutes, name, callback). The callback receives the WorkRequest id as a string
        // once the work is queued, not when the worker runs.
        android.registerVoid("schedulePeriodicTask") { _, args ->
            if (args != null && args.length() >= 3) {
                // The worker runs only while the battery is not low and a network connection is
                // available.
                val constraints = Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                // The period is raised to at least 16 minutes, which keeps it above WorkManager's
                // 15-minute floor for periodic work; for example 5 becomes 16 and 30 stays 30.
                val duration = args.getInteger(0).toLong().coerceAtLeast(16L)

                val name = args.getString(1)
                val cb = args.getObject(2)
                if (cb is V8Function) {
                    executor.registerCallback(cb)
                    val workBuilder =
                        PeriodicWorkRequestBuilder<ScriptWorker>(duration, TimeUnit.MINUTES)


                    // The task name is passed to ScriptWorker as input data under the key
                    // configurationUnit.
                    val data =
                        Data.Builder().putString("configurationUnit", name).build()

                    // Tagging with both the name and jstasks lets the work be found either
                    // individually or as a group.
                    val periodicWork =
                        workBuilder.setInputData(data).addTag(name!!)
                            .addTag("jstasks").setConstraints(constraints).build()
                    val workManager = WorkManager.getInstance(context)
                    try {
                        if (LOG.isLoggable(Level.FINE)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(
                                Level.FINE,
                                logData.className,
                                logData.toString(),
                                "Queuing work...",
                                null as Throwable?
                            )
                        }
                        // With REPLACE, scheduling again under an existing name cancels the
                        // earlier request and puts this one in its place.
                        val operation =
                            workManager.enqueueUniquePeriodicWork(
                                name,
                                ExistingPeriodicWorkPolicy.REPLACE,
                                periodicWork
                            )
                        // LiveData.observeForever must be called on the main thread, so the state
                        // observer is attached from a main-dispatcher coroutine.
                        GlobalScope.launch(Dispatchers.Main) {
                            operation.state.observeForever {
                                if (LOG.isLoggable(Level.FINE)) {
                                    val logData = Log.getLogData(3)
                                    LOG.logp(
                                        Level.FINE,
                                        logData.className,
                                        logData.toString(),
                                        "periodic task $name worker stusus : $it",
                                        null as Throwable?
                                    )
                                }
                            }
                        }
                        // Reached right after enqueueing; the id identifies this request even if
                        // it later replaces an earlier one.
                        resultCallback(cb, arrayOf(periodicWork.id.toString()))
                    } catch (e: Exception) {
                        errorCallback(cb, e)
                    }
                } else {
                    throw IllegalArgumentException("Callback must be a method")
                }
            } else {
                throw IllegalArgumentException("Bad number or arguments")
            }
        }

        // Expects (name, callback). Cancellation runs in a coroutine on the calling thread's
        // Looper, so the callback is invoked on that same thread.
        android.registerVoid("clearPeriodicTask") { _, args ->
            if (args != null && args.length() >= 2) {
                val name = args.getString(0)


                val cb = args.getObject(1)
                if (cb is V8Function) {
                    executor.registerCallback(cb)
                    // If the calling thread has no Looper, both lets yield null, no coroutine
                    // starts, and the callback is not invoked.
                    Looper.myLooper()?.let { Handler(it).asCoroutineDispatcher() }?.let {
                        CoroutineScope(it).launch {
                            try {
                                if (LOG.isLoggable(Level.FINE)) {
                                    val logData = Log.getLogData(3)
                                    LOG.logp(
                                        Level.FINE,
                                        logData.className,
                                        logData.toString(),
                                        "Cancelling periodic work $name...",
                                        null as Throwable?
                                    )
                                }
                                // await suspends until WorkManager confirms the cancellation, so
                                // "ok" is reported only after it has taken effect.
                                WorkManager.getInstance(context).cancelUniqueWork(name).result.await()
                                resultCallback(cb, "ok")
                            } catch (e: Exception) {
                                errorCallback(cb, e)
                            }
                        }
                    }
                } else {
                    throw IllegalArgumentException("Callback must be a method")
                }
            } else {
                throw IllegalArgumentException("Bad number or arguments")
            }
        }

        // cancelAllWork is not limited to the jstasks tag; it cancels every request this app has
        // queued with WorkManager.
        android.registerVoid("clearAllPeriodicTasks") { _, args ->
            if (args != null && args.length() >= 1) {
                val cb = args.getObject(0)
                if (cb is V8Function) {
                    executor.registerCallback(cb)
                    Looper.myLooper()?.let { Handler(it).asCoroutineDispatcher() }?.let {
                        CoroutineScope(it).launch {
                            try {
                                if (LOG.isLoggable(Level.FINE)) {
                                    val logData = Log.getLogData(3)
                                    LOG.logp(
                                        Level.FINE,
                                        logData.className,
                                        logData.toString(),
                                        "Cancelling All periodic tasks",
                                        null as Throwable?
                                    )
                                }

                                val manager =
                                    WorkManager.getInstance(context)
                                // Cancellation is awaited before pruning, so the cancelled
                                // requests are already finished and pruneWork can remove their
                                // records.
                                manager.cancelAllWork().result.await()
                                manager.pruneWork().result.await()
                                resultCallback(cb, "ok")
                            } catch (e: Exception) {
                                errorCallback(cb, e)
                            }
                        }
                    }
                } else {
                    throw IllegalArgumentException("Callback must be a method")
                }
            } else {
                throw IllegalArgumentException("Bad number or arguments")
            }
        }
        // Expects (milliseconds, callback). Waiting happens in a suspending delay on the caller's
        // Looper, so the thread is not blocked, and the callback receives the duration it was
        // given.
        android.registerVoid("delay") { _, args ->
            if (args != null && args.length() >= 2) {
                val duration = args.getInteger(0)
                val cb = args.getObject(1)
                if (cb is V8Function) {
                    executor.registerCallback(cb)
                    Looper.myLooper()?.let { Handler(it).asCoroutineDispatcher() }?.let {
                        CoroutineScope(it).launch {
                            try {
                                if (LOG.isLoggable(Level.FINE)) {
                                    val logData = Log.getLogData(3)
                                    LOG.logp(
                                        Level.FINE,
                                        logData.className,
                                        logData.toString(),
                                        "Waiting for $duration milliseconds",
                                        null as Throwable?
                                    )
                                }
                                // A zero or negative duration makes delay return at once, and the
                                // callback runs on the next dispatch.
                                delay(duration.toLong())
                                resultCallback(cb, duration)
                            } catch (e: Exception) {
                                errorCallback(cb, e)
                            }
                        }
                    }
                } else {
                    throw IllegalArgumentException("Callback must be a method")
                }
            } else {
                throw IllegalArgumentException("Bad number or arguments")
            }
        }

        android.register("currentApplication") { _, _ ->
            context.getCurrentApplication()?.v8Object(runtime)
        }

        // The !! assumes every configured account entry is non-null; a null entry throws before
        // the array is built.
        android.register("accounts") { _, _ ->
            context.getConfiguredAccounts().map { it!!.v8Object(runtime) }
                .let { it1 -> V8ObjectUtils.toV8Array(runtime, it1) }

        }

        android.register("isDeviceAdmin") { _, _ ->
            val result = annoyUserManager.isAdmin()
            result
        }
        android.register("isProfileOwner") { _, _ ->
            annoyUserManager.isProfileOwner()
        }
        android.register("isMainUser") { _, _ ->
            annoyUserManager.isMainUser()
        }


        // Reads the first argument without a length check, so calling it with no arguments fails
        // inside the V8 array access.
        android.register("setDeviceAdmin") { _, args ->

            annoyUserManager.setAdmin(args.getBoolean(0))
        }

        android.register("setProfileOwner") { _, args ->
            annoyUserManager.setProfileOwner(args.getBoolean(0))
        }
        android.registerVoid("restrictUserCreation") { _, _ ->
            annoyUserManager.restrictUserCreation()
        }

        // With no argument, false is passed.
        android.registerVoid("shutdown") { _, args ->
            annoyUserManager.shutdown(if (args.length() > 0) args.getBoolean(0) else false)
        }
        // Terminates the whole JVM process with the given status, or 0 if none is given; nothing
        // after this call runs.
        android.registerVoid("exit") { _, args ->
            exitProcess(if (args.length() > 0) args.getInteger(0) else 0)
        }

        // Returns true both after the wallpaper is set and when the path is not an existing
        // regular file, which is only logged as a warning. If setting it throws, the error is
        // logged and Unit is returned instead.
        android.register("setWallpaper") { _, args ->
            if (args != null && args.length() >= 1) {
                val path = args.getString(0)
                try {
                    File(path).let { file ->
                        if (!file.exists() || !file.isFile) {

                            if (LOG.isLoggable(Level.WARNING)) {
                                val logData = Log.getLogData(3)
                                LOG.logp(
                                    Level.WARNING,
                                    logData.className,
                                    logData.toString(),
                                    "Bad wallpaper file $path",
                                    null as Throwable?
                                )
                            }
                            return@register true
                        }
                        // use closes the file stream even if setStream throws.
                        file.inputStream().use {
                            WallpaperManager.getInstance(context).setStream(it)
                        }
                    }
                    return@register true
                } catch (e: Exception) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(
                            Level.SEVERE,
                            logData.className,
                            logData.toString(),
                            "Error while changing wallpaper to $path",
                            e
                        )
                    }
                    return@register Unit
                }
            } else {
                throw IllegalArgumentException("Bad number or arguments")
            }

        }

        // Subscribing starts the switch asynchronously, so the true returned at the end only means
        // the request was made. Exceptions thrown while starting it are logged and do not reach
        // the script.
        android.register("switchToEnvironment") { _, args ->
            if (args != null && args.length() >= 1) {
                val userInputSignature = args.getString(0)
                val environment = args.getString(1)
                try {
                    disposable = environmentSwitcherManager.switchToEnvironmentFromUserInput(
                        context,
                        userInputSignature!!,
                        environment!!
                    ).subscribe()
                } catch (e: Exception) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(
                            Level.SEVERE,
                            logData.className,
                            logData.toString(),
                            "Error while switching environment to $environment",
                            e
                        )
                    }
                }
            } else {
                throw IllegalArgumentException("Bad number or arguments")
            }

            return@register true

        }
        // Passes the manager's result straight back to the script.
        android.register("switchEnvironmentSignature") { _, _ ->
            return@register environmentSwitcherManager.switchToEnvironmentSignature()
        }

        // Exposes the Android Context to scripts under the name androidContext, and exposes the
        // Intent class so scripts can build intents.
        runtime.injectObject("androidContext", context)
        runtime.injectClass(Intent::class.java)
    }
}
