/*
 * Builds a CommandExecutorLibrary for Koin from the Android context and five services resolved in
 * the calling scope. The object itself serves as the definition lambda, so Koin calls invoke
 * whenever it needs to create an instance.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.j2v8.library.CommandExecutorLibrary
import com.selbenor.devicemanager.shortcuts.LauncherDatabaseHelper
import com.selbenor.devicemanager.utils.AppInstaller
import com.selbenor.devicemanager.utils.LauncherUtils
import com.fennevik.common.services.RequestPerformer
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CommandExecutorLibraryDefinition : Function2<Scope, ParametersHolder, CommandExecutorLibrary> {
    /**
     * Every dependency is looked up by class, with no qualifier and no parameters, and the
     * ParametersHolder is ignored. scope.get throws if any of these types has no definition, so
     * each one must be registered wherever this definition is used.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): CommandExecutorLibrary = CommandExecutorLibrary(
            scope.androidContext(),
            scope.get<RequestPerformer>(RequestPerformer::class, null, null),
            scope.get<AppInstaller>(AppInstaller::class, null, null),
            scope.get<LauncherUtils>(LauncherUtils::class, null, null),
            scope.get<AnnoyUserManager>(AnnoyUserManager::class, null, null),
            scope.get<LauncherDatabaseHelper>(LauncherDatabaseHelper::class, null, null)
    )
}
