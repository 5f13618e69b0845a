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
import org.koin.core.module.Module
import org.koin.dsl.bind

/**
 * Each library except FactsUploader and DeviceManagerMigrationHelper is also bound to
 * ScriptLibrary, so a lookup of all ScriptLibrary instances finds it. The two unbound singletons
 * resolve only by their own type. Every get() is filled from the same container.
 */
internal val payloadExecutorLibrariesModules: Module.() -> Unit = {

    single { CommandExecutorLibrary() } bind ScriptLibrary::class
    single { FileSystemLibrary(get()) } bind ScriptLibrary::class
    single { WifiSystemLibrary(get()) } bind ScriptLibrary::class
    single { UtilsLibrary() } bind ScriptLibrary::class
    single { FactsUploader(get(), get(), get()) }
    single { FactsLibrary(get(), get()) } bind ScriptLibrary::class
    single { SystemLibrary(get(), get(), get(), get(), get()) } bind ScriptLibrary::class
    single { NotificationsLibrary() } bind ScriptLibrary::class
    single { DeviceManagerLibrary(get()) } bind ScriptLibrary::class
    single { DeviceManagerMigrationHelper() }
}
