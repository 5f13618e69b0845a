/*
 * Builds the EnvironmentSwitcherManager from a FileSystemHelper and an ExecutionContext resolved
 * from the same scope, in that argument order.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.EnvironmentSwitcherManager
import com.fennevik.common.context.ExecutionContext
import com.fennevik.scriptrunner.libraries.FileSystemHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EnvironmentSwitcherManagerFactory : Function2<Scope, ParametersHolder, EnvironmentSwitcherManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EnvironmentSwitcherManager {
        // Each get call fails with a Koin resolution error if its type has no definition, so both
        // dependencies must be declared in a loaded module.
        return EnvironmentSwitcherManager(scope.get<FileSystemHelper>(), scope.get<ExecutionContext>())
    }
}
