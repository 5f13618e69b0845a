/*
 * Koin definition that builds a WebShortcutUseCase from the Android application context and the
 * OkHttpClient registered in the scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.shortcuts.WebShortcutUseCase
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WebShortcutUseCaseDefinition : Function2<Scope, ParametersHolder, WebShortcutUseCase> {
    override fun invoke(scope: Scope, params: ParametersHolder): WebShortcutUseCase {
        // Both dependencies must be resolvable, or construction fails when this definition runs.
        return WebShortcutUseCase(scope.androidContext(), scope.get<OkHttpClient>())
    }
}
