package com.selbenor.devicemanager.injection

import com.google.gson.TypeAdapterFactory
import org.koin.dsl.module

val deviceFactsGsonModule = module {
    // Only resolvable as TypeAdapterFactory, not by its concrete class.
    single<TypeAdapterFactory> { DeviceFactsAdapterFactory() }
}
