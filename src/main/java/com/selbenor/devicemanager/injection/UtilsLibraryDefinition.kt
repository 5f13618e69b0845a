/*
 * Gives Koin a UtilsLibrary, constructed without any dependencies.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.scriptrunner.libraries.UtilsLibrary
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UtilsLibraryDefinition : Function2<Scope, ParametersHolder, UtilsLibrary> {
    /**
     * Scope and parameters are ignored, and each call returns a new UtilsLibrary.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): UtilsLibrary = UtilsLibrary()
}
