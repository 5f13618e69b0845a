/*
 * Provides Gson TypeAdapterFactory singletons, one of which registers DeviceFact subtypes under
 * the string labels "ip" and "memoryInfo".
 */
package com.selbenor.devicemanager.injection

import com.google.gson.TypeAdapterFactory
import com.selbenor.devicemanager.facts.DeviceFact
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val DeviceFactsGsonDefinition: Definition<TypeAdapterFactory> = {
    classOfInterfaceRuntimeTypeAdapterFactory(
        typeOfInterface = DeviceFact::class,
        defaultSubtypeToCommons = mapOf(
            Ip::class to "ip"
        )
    ).registerSubtype(
        MemoryInfo::class, "memoryInfo"
    )
}

val deviceFactsGsonModule = module {
    single<TypeAdapterFactory> { DeviceFactsAdapterFactory() }
    // The DeviceFact type qualifier keeps this factory apart from the unqualified one above. The
    // stored definition is invoked with the current scope and parameters.
    single<TypeAdapterFactory>(named<DeviceFact<*>>()) { DeviceFactsGsonDefinition(this, it) }
}
