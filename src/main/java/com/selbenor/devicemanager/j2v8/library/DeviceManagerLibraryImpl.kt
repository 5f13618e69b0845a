/*
 * Exposes a JavaScript object named "dm" to the script runtime with two functions. "command" runs
 * a command through a map of handlers and hands the converted result to a script callback.
 * "dialog" shows an alert dialog and reports which button ended it. Each function takes a title or
 * group string, a name or message string, an optional options object and a callback. It registers
 * the callback with the executor and replies through resultCallback or errorCallback from the base
 * library. While a dialog is open, the onboarding observer is set to false.
 */
package com.selbenor.devicemanager.j2v8.library

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.WindowManager
import android.widget.TextView

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.selbenor.devicemanager.utils.InternalLinkMovementMethod
import com.selbenor.devicemanager.utils.linkify
import com.fennevik.common.log.Log
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.fromJSON
import com.fennevik.scriptrunner.jsonString
import com.fennevik.scriptrunner.libraries.BaseLibraryImpl
import com.fennevik.scriptrunner.registerVoid
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import com.fennevik.sqoolcommon.status.execute

import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.logging.Level
import java.util.logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await

/**
 * The handler map is Lazy, so it is only resolved when the first command is executed, not when the
 * library is built.
 */
class DeviceManagerLibraryImpl(
    private val context: Context,
    private val handlers: Lazy<Map<String, CommandHandler>>,
    private val gson: Gson,
    private val onboardingEnabledObserver: Observer<Boolean>,
    executor: InternalScriptExecutor
) : BaseLibraryImpl(executor) {

    companion object {
        val LOG: Logger = Logger.getLogger(DeviceManagerLibraryImpl::class.java.name)
        /**
         * Tag given to the wake lock that is held while a dialog is open.
         */
        const val LOCK_TAG = "com.selbenor.devicemanager:Dialog"
    }

    init {
        // The object is added to the runtime as "dm" before the functions are registered on it, so
        // scripts reach them as dm.command and dm.dialog.
        with(V8Object(runtime).also { runtime.add("dm", it) }) {
            runtime.registerResource(this)

            registerVoid("command") { _: V8Object, parameters: V8Array ->
                if (parameters.length() < 3)
                    throw IllegalArgumentException("Bad number or arguments")

                val group = parameters.getString(0)
                val name = parameters.getString(1)
                // The V8 arguments object is serialised to a JSON string and parsed back as a Gson
                // JsonObject. With only three parameters the command gets null arguments.
                val arguments = if (parameters.length() > 3) JsonParser().parse(parameters.getObject(2).jsonString).asJsonObject else null
                val command = Command(category = group, command = name, arguments = arguments)
                val callback = parameters.getObject(if (parameters.length() > 3) 3 else 2)

                if (callback !is V8Function)
                    throw IllegalArgumentException("Callback must be a method")

                // The callback is registered before the coroutine starts, because it is invoked
                // later, after this function has returned.
                executor.registerCallback(callback)
                // Without a looper on the current thread the command is not run
                Looper.myLooper()?.let { looper ->
                    CoroutineScope(Handler(looper).asCoroutineDispatcher())
                    .launch {
                        // The coroutine runs on a Handler for the calling thread's looper, so the
                        // result callback is made on that same thread.
                        try {
                            if (LOG.isLoggable(Level.FINE)) {
                                val logData = Log.getLogData(3)
                                LOG.logp(Level.FINE, logData.className, logData.toString(), "Running command $command...", null as Throwable?)
                            }
                            // The handler result is turned into a Single and awaited without
                            // blocking. Only the second element of the emitted pair is kept, and
                            // it is null when the awaited value is null.
                            val result = handlers.value.execute(command).toSingle().await()?.second
                            val json = gson.toJson(result)
                            if (LOG.isLoggable(Level.FINE)) {
                                val logData = Log.getLogData(3)
                                LOG.logp(Level.FINE, logData.className, logData.toString(), "Result is $json", null as Throwable?)
                            }
                            @Suppress("USELESS_IS_CHECK")
                            val returnValue = when {
                                result == null -> null
                                result is String
                                        || result is Number
                                        || result is Boolean -> result
                                result is Enum<*> -> result.toString()
                                else -> runtime.fromJSON(json)
                            } ?: V8.getUndefined()
                            if (LOG.isLoggable(Level.FINE)) {
                                val logData = Log.getLogData(3)
                                LOG.logp(Level.FINE, logData.className, logData.toString(), "callback value is $returnValue", null as Throwable?)
                            }
                            resultCallback(callback, returnValue)
                        } catch (e: Exception) {
                            // Any exception from executing, awaiting, serialising or converting is
                            // reported to the script through the same callback.
                            errorCallback(callback, e)
                        }
                    }
                }
            }

            registerVoid("dialog") { _: V8Object, parameters: V8Array ->
                if (parameters.length() < 3)
                    throw IllegalArgumentException("Bad number or arguments")

                val title = parameters.getString(0)
                val message = parameters.getString(1)
                // With four or more parameters, index 2 is read into AlertDialogOptions by Gson.
                // Otherwise default options are used.
                val options = if (parameters.length() > 3) gson.fromJson(parameters.getObject(2).jsonString, AlertDialogOptions::class.java) else AlertDialogOptions()
                val callback = parameters.getObject(if (parameters.length() > 3) 3 else 2)

                if (callback !is V8Function)
                    throw IllegalArgumentException("Callback must be a method")

                executor.registerCallback(callback)
                // The Single emits the index of the button that closed the dialog.
                Single.create<Int> { emitter ->
                    val dialog = AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message.linkify())
                        .also { dialog ->
                            var requestClose = false

                            // This wake lock turns the screen on to show the dialog. Each way of
                            // closing the dialog releases it if it is still held.
                            val wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.FULL_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE, LOCK_TAG)
                            // Held for at most ten minutes, even if the dialog stays open longer.
                            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)

                            // The button handler sets requestClose before dismissing. The dismiss
                            // listener then sees the flag and does not also emit -5 for a button
                            // press.
                            options.apply(dialog) { ld, which ->
                                requestClose = true
                                ld.dismiss()
                                if (wakeLock.isHeld) wakeLock.release()
                                emitter.onSuccess(which)
                            }

                            // -4: dialog canceled, -5: dialog dismissed without a button
                            dialog.setOnCancelListener {
                                if (!requestClose) {
                                    if (wakeLock.isHeld) wakeLock.release()
                                    emitter.onSuccess(-4)
                                }
                            }
                            dialog.setOnDismissListener {
                                if (!requestClose) {
                                    if (wakeLock.isHeld) wakeLock.release()
                                    emitter.onSuccess(-5)
                                }
                            }
                        }
                        .create()
                        .also { ld: AlertDialog ->
                            ld.setCanceledOnTouchOutside(options.canceledOnTouchOutside)
                            ld.window?.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG)
                            // Onboarding is turned off just before the dialog is shown. Both
                            // subscribe branches below turn it back on.
                            onboardingEnabledObserver.onNext(false)
                            ld.show()
                            ld.findViewById<TextView>(android.R.id.message).apply {
                                // Tapping a link in the message cancels the dialog, which goes
                                // through the cancel listener.
                                movementMethod = InternalLinkMovementMethod(object : InternalLinkMovementMethod.OnLinkClickedListener {
                                    override fun onLinkClicked(url: String): Boolean {
                                        ld.cancel()
                                        return false
                                    }
                                })
                            }
                        }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.from(Looper.myLooper()))
                .subscribe({
                    // The value is the button index from the options, or -4 on cancel or -5 on
                    // dismiss.
                    resultCallback(callback, it)
                    onboardingEnabledObserver.onNext(true)
                }, {
                    errorCallback(callback, it)
                    onboardingEnabledObserver.onNext(true)
                })
            }
        }
    }
}
