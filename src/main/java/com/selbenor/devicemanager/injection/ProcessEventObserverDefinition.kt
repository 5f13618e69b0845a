/*
 * Exposes the PROCESS_EVENT_SUBJECT subject as an Observer, wrapped in SerializedObserver so
 * concurrent producers never call onNext at once.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.tracking.ProcessEvent
import io.reactivex.Observer
import io.reactivex.observers.SerializedObserver
import io.reactivex.subjects.Subject
import org.koin.core.definition.Definition

internal val ProcessEventObserverDefinition: Definition<Observer<ProcessEvent<*>>> = {
    SerializedObserver(get<Subject<ProcessEvent<*>>>(PROCESS_EVENT_SUBJECT))
}
