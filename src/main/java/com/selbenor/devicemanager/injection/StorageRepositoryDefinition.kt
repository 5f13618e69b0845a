/*
 * Koin definition that exposes StorageRepositoryImpl under the StorageRepository interface, built
 * only from the Android context.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.StorageRepository
import com.selbenor.devicemanager.authentication.StorageRepositoryImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The repository needs nothing from Koin except the context, which must have been registered when
 * Koin starts.
 */
internal val StorageRepositoryDefinition: (Scope, ParametersHolder) -> StorageRepository = { scope, _ ->
    StorageRepositoryImpl(scope.androidContext())
}
