package com.selbenor.devicemanager.j2v8.library

import android.content.Context
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.shortcuts.LauncherDatabaseHelper
import com.selbenor.devicemanager.utils.AppInstaller
import com.selbenor.devicemanager.utils.LauncherUtils
import com.fennevik.common.services.RequestPerformer
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.ScriptLibrary

class CommandExecutorLibrary(private val context: Context,
                             private val performer: RequestPerformer,
                             private val installer: AppInstaller,
                             private val launcherUtils: LauncherUtils,
                             private val annoyUserManager: AnnoyUserManager,
                             private val launcherDatabaseHelper: LauncherDatabaseHelper)
    : ScriptLibrary {

    /**
     * Runs once per executor with the same injected helpers. The CommandExecutorImpl built here is
     * not stored, so the executor passed in must hold whatever it sets up.
     */
    override fun register(executor: InternalScriptExecutor) {
        CommandExecutorImpl(executor,
                context,
                performer,
                installer,
                launcherUtils,
                annoyUserManager,
                launcherDatabaseHelper)
    }
}
