/*
 * Builds MainViewModel from the scope's EnvironmentSwitcherManager, which
 * EnvironmentSwitcherManagerFactory can supply from a file system helper and an execution context.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.EnvironmentSwitcherManager
import com.selbenor.devicemanager.ui.MainViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MainViewModelFactory : Function2<Scope, ParametersHolder, MainViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MainViewModel {
        return MainViewModel(scope.get<EnvironmentSwitcherManager>())
    }
}
