/*
 * Creates JsonDeviceFacts backed by a facts.json file in the execution context's files directory,
 * along with the Gson and FactsUploader bindings.
 */
package com.selbenor.devicemanager.injection

import com.google.gson.Gson
import com.selbenor.devicemanager.facts.JsonDeviceFacts
import com.selbenor.devicemanager.j2v8.library.FactsUploader
import com.fennevik.common.context.ExecutionContext
import kotlin.io.resolve
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object JsonDeviceFactsDefinition : (Scope, ParametersHolder) -> JsonDeviceFacts {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): JsonDeviceFacts {
        val executionContext = scope.get<ExecutionContext>()
        val gson = scope.get<Gson>()
        val factsUploader = scope.get<FactsUploader>()

        // resolve only joins paths, so a files directory of /data/files yields
        // /data/files/facts.json, and nothing is created on disk here.
        return JsonDeviceFacts(executionContext.filesDirectory.resolve("facts.json"), gson, factsUploader)
    }
}
