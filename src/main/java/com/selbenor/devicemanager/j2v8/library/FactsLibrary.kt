/*
 * Script library entry point that, when registered with an executor, builds the facts bindings
 * over the given facts store, uploader and preferences.
 */
package com.selbenor.devicemanager.j2v8.library

import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.facts.DeviceFacts
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.ScriptLibrary

class FactsLibrary(
    private val deviceFacts: DeviceFacts,
    private val factsUploader: FactsUploader,
    private val preferencesRepository: PreferencesRepository,
) : ScriptLibrary {
    override fun register(executor: InternalScriptExecutor) {
        // The instance is not kept; its constructor does all the registration.
        FactsLibraryImpl(deviceFacts, executor, factsUploader, preferencesRepository)
    }
}
