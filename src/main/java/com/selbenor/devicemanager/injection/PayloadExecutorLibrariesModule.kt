/*
 * Registers the script libraries as Koin singletons, each built lazily by the `invoke` function of
 * its definition object on first request and reused after that. Every definition followed by `bind
 * ScriptLibrary::class` can also be resolved as a `ScriptLibrary`, so a lookup of all
 * `ScriptLibrary` instances returns those seven libraries. `FactsUploader` and
 * `DeviceManagerMigrationHelper` are registered by their own type only.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.j2v8.library.CommandExecutorLibrary
import com.selbenor.devicemanager.j2v8.library.DeviceManagerLibrary
import com.selbenor.devicemanager.j2v8.library.FactsLibrary
import com.selbenor.devicemanager.j2v8.library.FactsUploader
import com.selbenor.devicemanager.j2v8.library.NotificationsLibrary
import com.selbenor.devicemanager.j2v8.library.SystemLibrary
import com.selbenor.devicemanager.j2v8.library.WifiSystemLibrary
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import com.fennevik.scriptrunner.ScriptLibrary
import com.fennevik.scriptrunner.libraries.FileSystemLibrary
import com.fennevik.scriptrunner.libraries.UtilsLibrary
import org.koin.dsl.module
import org.koin.dsl.bind

val payloadExecutorLibrariesModules = module {

    single(definition = CommandExecutorLibraryDefinition::invoke) bind ScriptLibrary::class
    single(definition = FileSystemLibraryDefinition::invoke) bind ScriptLibrary::class
    single(definition = WifiSystemLibraryDefinition::invoke) bind ScriptLibrary::class
    single(definition = UtilsLibraryDefinition::invoke) bind ScriptLibrary::class
    // Not bound to `ScriptLibrary`, so this is resolvable only as `FactsUploader` and stays out of
    // any lookup of script libraries.
    single(definition = FactsUploaderDefinition::invoke)
    single(definition = FactsLibraryDefinition::invoke) bind ScriptLibrary::class
    single(definition = SystemLibraryDefinition::invoke) bind ScriptLibrary::class
    single(definition = NotificationsLibraryDefinition::invoke) bind ScriptLibrary::class
    single(definition = DeviceManagerLibraryDefinition::invoke) bind ScriptLibrary::class
    single(definition = DeviceManagerMigrationHelperDefinition::invoke)
}
