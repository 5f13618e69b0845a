/*
 * Gives Koin a factory function that builds the Android settings repository implementation from
 * the application context held by the resolving scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.annoy.data.AndroidSettingsRepositoryImpl
import com.selbenor.devicemanager.annoy.domain.AndroidSettingsRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AndroidSettingsRepositoryFactory : Function2<Scope, ParametersHolder, AndroidSettingsRepository> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AndroidSettingsRepository {
        // androidContext() throws if no Android context was registered when Koin was started.
        return AndroidSettingsRepositoryImpl(scope.androidContext())
    }
}
