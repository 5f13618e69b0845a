/*
 * Builds a FactsUploader for Koin from two Observable streams, one of ConfigurationServices and
 * one of LogsService, plus the ExecutionContext and RuntimeContext.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.api.LogsService
import com.selbenor.devicemanager.j2v8.library.FactsUploader
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.context.RuntimeContext
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

internal object FactsUploaderDefinition : Function2<Scope, ParametersHolder, FactsUploader> {
    /**
     * Both streams are looked up under the same raw Observable class, so the TypeQualifier naming
     * the element type is the only thing that tells them apart. Generic arguments are erased at
     * runtime, so dropping or swapping a qualifier would resolve the wrong stream or fail the
     * lookup.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): FactsUploader = FactsUploader(
            scope.get<Observable<ConfigurationServices>>(Observable::class, TypeQualifier(ConfigurationServices::class), null),
            scope.get<Observable<LogsService>>(Observable::class, TypeQualifier(LogsService::class), null),
            scope.get<ExecutionContext>(ExecutionContext::class, null, null),
            scope.get<RuntimeContext>(RuntimeContext::class, null, null)
    )
}
