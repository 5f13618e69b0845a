/*
 * Provides a FileSystemHelper backed by a new FileSystemHelperImpl, and uses nothing from the
 * scope or parameters.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.scriptrunner.libraries.FileSystemHelper
import com.fennevik.scriptrunner.libraries.FileSystemHelperImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FileSystemHelperFactory : Function2<Scope, ParametersHolder, FileSystemHelper> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FileSystemHelper {
        // Each call creates a new instance, and the definition that registers this function
        // decides whether that instance is shared.
        return FileSystemHelperImpl()
    }
}
