package com.selbenor.devicemanager.j2v8.library

import android.content.Context
import com.google.gson.Gson
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.ScriptLibrary

class NotificationsLibrary(
    private val context: Context,
    private val gson: Gson
) : ScriptLibrary {
    /**
     * Constructing NotificationsLibraryImpl is the whole registration: its init block installs the
     * global notifications object on the executor's runtime.
     */
    override fun register(executor: InternalScriptExecutor) {
        NotificationsLibraryImpl(context, gson, executor)
    }
}
