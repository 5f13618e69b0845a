/*
 * Builds the PreferencesRepository from the Android context and Gson from Koin, and gives it
 * GlobalScope as its app-wide coroutine scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.data.PreferencesRepository
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.GlobalScope
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PreferencesRepositoryProvider : Function2<Scope, ParametersHolder, PreferencesRepository> {
    /**
     * GlobalScope is not tied to any lifecycle, so coroutines the repository starts there can run
     * for the whole process.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): PreferencesRepository = PreferencesRepository(
        appContext = scope.androidContext(),
        gson = scope.get(),
        appScope = GlobalScope
    )
}
