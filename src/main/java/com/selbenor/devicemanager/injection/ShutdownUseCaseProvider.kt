/*
 * Supplies ShutdownUseCase as ShutdownUseCaseImpl, built from the Android context and the
 * PreferencesRepository resolved from Koin, so callers depend only on the interface.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.domain.ShutdownUseCase
import com.selbenor.devicemanager.domain.ShutdownUseCaseImpl
import kotlin.jvm.functions.Function2
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ShutdownUseCaseProvider : Function2<Scope, ParametersHolder, ShutdownUseCase> {
    override fun invoke(scope: Scope, params: ParametersHolder): ShutdownUseCase = ShutdownUseCaseImpl(
        context = scope.androidContext(),
        preferencesRepository = scope.get()
    )
}
