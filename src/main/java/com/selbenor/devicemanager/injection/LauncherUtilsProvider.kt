/*
 * Builds LauncherUtils from the Android context plus authentication, launcher-database, shortcuts
 * and web-shortcut dependencies, each resolved by type from the Koin scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.utils.LauncherUtils
import kotlin.jvm.functions.Function2
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LauncherUtilsProvider : Function2<Scope, ParametersHolder, LauncherUtils> {
    /**
     * Each scope.get() needs a matching Koin definition, or resolution fails when this provider
     * runs.
     */
    override fun invoke(scope: Scope, params: ParametersHolder) = LauncherUtils(
        context = scope.androidContext(),
        authenticationLocalRepository = scope.get(),
        launcherDatabaseHelper = scope.get(),
        shortcutsRepository = scope.get(),
        webShortcutUseCase = scope.get()
    )
}
