/*
 * Koin definition that exposes a Boolean connection observable. It is produced by the shared
 * verifiedConnectionObservable helper from the scope's RuntimeContext, ConnectivityService and
 * EventLogger.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.common.context.RuntimeContext
import com.fennevik.common.log.EventLogger
import com.fennevik.common.services.ConnectivityService
import com.fennevik.common.utils.verifiedConnectionObservable
import io.reactivex.Observable
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VerifiedConnectionObservableDefinition : Function2<Scope, ParametersHolder, Observable<Boolean>> {
    override fun invoke(scope: Scope, params: ParametersHolder): Observable<Boolean> {
        // Each invocation calls the helper again, so whether subscribers share one stream depends
        // on how this definition is registered.
        return verifiedConnectionObservable(
                scope.get<RuntimeContext>(),
                scope.get<ConnectivityService>(),
                scope.get<EventLogger>()
        )
    }
}
