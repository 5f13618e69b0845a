/*
 * Koin definition that creates a ShortcutsRepository from the Android application context held by
 * Koin.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.shortcuts.ShortcutsRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ShortcutsRepositoryDefinition : Function2<Scope, ParametersHolder, ShortcutsRepository> {
    override fun invoke(scope: Scope, params: ParametersHolder): ShortcutsRepository {
        // Requires Koin to have been started with an Android context; each invocation builds a new
        // repository.
        return ShortcutsRepository(scope.androidContext())
    }
}
