/*
 * Builds the `PayloadGarbageCollector` from the observable registered under the name
 * "PayloadIdObservable" and one more dependency that Koin resolves by type.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.PayloadGarbageCollector
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal val PayloadGarbageCollectorFactory: Scope.(ParametersHolder) -> PayloadGarbageCollector =
    {
        PayloadGarbageCollector(
            get(named("PayloadIdObservable")),
            get()
        )
    }
