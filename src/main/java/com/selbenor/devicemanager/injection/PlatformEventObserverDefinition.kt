/*
 * Exposes the PLATFORM_EVENT_SUBJECT subject as a write-only Observer, wrapped in
 * SerializedObserver so calls from producers on different threads are serialized.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.model.PlatformEvent
import io.reactivex.Observer
import io.reactivex.observers.SerializedObserver
import io.reactivex.subjects.PublishSubject
import org.koin.core.definition.Definition

internal val PlatformEventObserverDefinition: Definition<Observer<PlatformEvent>> = {
    SerializedObserver(get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT))
}
