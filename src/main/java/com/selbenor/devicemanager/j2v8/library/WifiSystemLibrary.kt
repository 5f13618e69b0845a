package com.selbenor.devicemanager.j2v8.library

import android.content.Context
import com.selbenor.devicemanager.utils.WifiListenerLock
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.ScriptLibrary

class WifiSystemLibrary(
    private val context: Context,
    private val wifiListenerLock: WifiListenerLock
) : ScriptLibrary {
    /**
     * Constructing WifiSystemImpl does the whole registration; the instance is not kept here.
     */
    override fun register(executor: InternalScriptExecutor) {
        WifiSystemImpl(executor, context, wifiListenerLock)
    }
}
