/*
 * Gives status-event producers an Observer onto the STATUS_EVENT_SUBJECT subject, wrapped in
 * SerializedObserver so calls from different threads are serialized.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.status.StatusEvent
import io.reactivex.Observer
import io.reactivex.observers.SerializedObserver
import io.reactivex.subjects.Subject
import org.koin.core.definition.Definition

internal val StatusEventObserverDefinition: Definition<Observer<StatusEvent<*>>> = {
    SerializedObserver(get<Subject<StatusEvent<*>>>(STATUS_EVENT_SUBJECT))
}
