/*
 * Supplies a `FileHandler` that lists the payloads directory and deletes payload subdirectories
 * named by id.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.FileHandler
import com.selbenor.devicemanager.utils.payloadsDirectory
import com.fennevik.common.context.ExecutionContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val PayloadFileHandlerFactory: Scope.(ParametersHolder) -> FileHandler = {
    object : FileHandler {

        /**
         * Resolved once, when the handler object is built, and reused by both methods.
         */
        private val directory = get<ExecutionContext>().payloadsDirectory

        /**
         * `list()` returns null if the path is not a readable directory, and `!!` then throws.
         */
        override fun getPayloads() = directory.list()!!

        /**
         * Id 7 deletes the subdirectory "7"; the result is false if anything could not be removed.
         */
        override fun deleteRecursively(id: Int) = directory.resolve(id.toString()).deleteRecursively()
    }
}
