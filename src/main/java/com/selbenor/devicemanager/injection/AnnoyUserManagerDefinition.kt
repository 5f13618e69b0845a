/*
 * Builds an AnnoyUserManager for Koin by resolving most constructor arguments from the scope,
 * either by inferred type or by a named qualifier, plus the Android context.
 */
package com.selbenor.devicemanager.injection

import kotlinx.coroutines.GlobalScope
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.model.PlatformEvent
import io.reactivex.subjects.PublishSubject
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object AnnoyUserManagerDefinition : (Scope, ParametersHolder) -> AnnoyUserManager {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AnnoyUserManager {
        // hide() hands over the shared platform event subject as a read-only Observable, and
        // GlobalScope supplies a coroutine scope that is not tied to any component's lifecycle.
        return AnnoyUserManager(
            scope.get(STATUS_EVENT_OBSERVER),
            scope.androidContext(),
            scope.get(),
            scope.get(),
            scope.get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT).hide(),
            scope.get(),
            scope.get(),
            GlobalScope
        )
    }
}
