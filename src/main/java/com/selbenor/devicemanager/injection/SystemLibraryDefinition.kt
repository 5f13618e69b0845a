/*
 * Builds a SystemLibrary for Koin from the Android context, the RuntimeContext, the
 * AnnoyUserManager and the EnvironmentSwitcherManager, each looked up by class in the resolving
 * scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.configuration.EnvironmentSwitcherManager
import com.selbenor.devicemanager.j2v8.library.SystemLibrary
import com.fennevik.common.context.RuntimeContext
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SystemLibraryDefinition : Function2<Scope, ParametersHolder, SystemLibrary> {
    /**
     * AnnoyUserManager is also requested by the command executor and migration helper definitions.
     * Whether they all receive one shared instance depends on how that type is registered, not on
     * this code.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SystemLibrary = SystemLibrary(
            scope.androidContext(),
            scope.get<RuntimeContext>(RuntimeContext::class, null, null),
            scope.get<AnnoyUserManager>(AnnoyUserManager::class, null, null),
            scope.get<EnvironmentSwitcherManager>(EnvironmentSwitcherManager::class, null, null)
    )
}
