/*
 * Creates a PayloadDownloadTransformer whose first four arguments are resolved by inferred type
 * and whose last is the process event observer bound under PROCESS_EVENT_OBSERVER.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.PayloadDownloadTransformer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PayloadDownloadTransformerDefinition : (Scope, ParametersHolder) -> PayloadDownloadTransformer {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PayloadDownloadTransformer {
        return PayloadDownloadTransformer(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(PROCESS_EVENT_OBSERVER))
    }
}
