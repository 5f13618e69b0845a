/*
 * Provides Koin with a FileSystemLibrary, which needs no dependencies.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.scriptrunner.libraries.FileSystemLibrary
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FileSystemLibraryDefinition : Function2<Scope, ParametersHolder, FileSystemLibrary> {
    /**
     * Scope and parameters go unused, and each call constructs a new instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): FileSystemLibrary = FileSystemLibrary()
}
