/*
 * Koin definition that builds SuspendAppsUntilAuthUseCase from two dependencies resolved by type
 * and the Android context.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.domain.SuspendAppsUntilAuthUseCase
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The context comes from androidContext(), so Koin must be started with one, and both other
 * dependencies must be registered.
 */
internal val SuspendAppsUntilAuthDefinition: (Scope, ParametersHolder) -> SuspendAppsUntilAuthUseCase = { scope, _ ->
    SuspendAppsUntilAuthUseCase(
            scope.get(),
            scope.get(),
            scope.androidContext()
    )
}
