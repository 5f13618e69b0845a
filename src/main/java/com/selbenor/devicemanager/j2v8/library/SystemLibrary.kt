/*
 * Adapts the system script library to the ScriptLibrary interface. It holds the Android and app
 * services until register supplies an executor, then builds a SystemLibraryImpl from them.
 */
package com.selbenor.devicemanager.j2v8.library

import android.content.Context
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.configuration.EnvironmentSwitcherManager
import com.fennevik.common.context.RuntimeContext
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.ScriptLibrary

class SystemLibrary(
    private val context: Context,
    private val runtimeContext: RuntimeContext,
    private val annoyUserManager: AnnoyUserManager,
    private val environmentSwitcherManager: EnvironmentSwitcherManager
) : ScriptLibrary {
    override fun register(executor: InternalScriptExecutor) {
        // The instance is not stored here, so each register call creates a new one.
        SystemLibraryImpl(context, runtimeContext, annoyUserManager, executor, environmentSwitcherManager)
    }
}
