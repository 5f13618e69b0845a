package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.FileHandler
import com.selbenor.devicemanager.configuration.PayloadGarbageCollector
import io.reactivex.Observable
import org.koin.core.qualifier.named
import org.koin.dsl.module

val payloadGarbageCollectorModule = module {

    single<PayloadGarbageCollector>(definition = PayloadGarbageCollectorFactory)

    single<FileHandler>(definition = PayloadFileHandlerFactory)

    // Named qualifier, so consumers must inject it with the same "PayloadIdObservable" name to get
    // this binding.
    single<Observable<*>>(named("PayloadIdObservable"), definition = PayloadObservableFactory)
}
