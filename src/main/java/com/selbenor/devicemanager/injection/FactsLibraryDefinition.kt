/*
 * Assembles a FactsLibrary for Koin from DeviceFacts, a FactsUploader and a PreferencesRepository,
 * each resolved by type from the scope that resolves this definition.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.facts.DeviceFacts
import com.selbenor.devicemanager.j2v8.library.FactsLibrary
import com.selbenor.devicemanager.j2v8.library.FactsUploader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FactsLibraryDefinition : Function2<Scope, ParametersHolder, FactsLibrary> {
    /**
     * The constructor arguments are positional: facts, then uploader, then preferences. None of
     * them takes a qualifier, so each type needs an unqualified definition in the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): FactsLibrary = FactsLibrary(
            scope.get<DeviceFacts>(DeviceFacts::class, null, null),
            scope.get<FactsUploader>(FactsUploader::class, null, null),
            scope.get<PreferencesRepository>(PreferencesRepository::class, null, null)
    )
}
