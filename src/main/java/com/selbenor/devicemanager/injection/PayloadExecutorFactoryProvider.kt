/*
 * Builds a PayloadExecutorFactory from the Android context and ten other dependencies that Koin
 * resolves by type from the scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.PayloadExecutorFactory
import kotlin.jvm.functions.Function2
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PayloadExecutorFactoryProvider : Function2<Scope, ParametersHolder, PayloadExecutorFactory> {
    /**
     * Arguments are positional: the context must stay second, and each get() takes its type from
     * the constructor parameter in that position.
     */
    override fun invoke(scope: Scope, params: ParametersHolder) = PayloadExecutorFactory(
        scope.get(),
        scope.androidContext(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}
