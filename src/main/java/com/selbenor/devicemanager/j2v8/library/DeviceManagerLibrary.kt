package com.selbenor.devicemanager.j2v8.library

import android.content.Context
import com.google.gson.Gson
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.ScriptLibrary
import com.fennevik.sqoolcommon.status.CommandHandler
import io.reactivex.Observer

/**
 * The J2V8 interface for running commands. Passes registered commands to a
 * [DeviceManagerLibraryImpl] instance for each executor.
 */
class DeviceManagerLibrary(private val context: Context,
                           private val handlers: Lazy<Map<String, CommandHandler>>,
                           private val gson: Gson,
                           private val onboardingEnabledObserver: Observer<Boolean>) : ScriptLibrary {

    /** @see DeviceManagerLibraryImpl */
    override fun register(executor: InternalScriptExecutor) {
        // Handlers stay Lazy, so registering does not force the map to be built. A new impl is
        // created for each executor and not stored here.
        DeviceManagerLibraryImpl(context, handlers, gson, onboardingEnabledObserver, executor)
    }

}
