/*
 * Gives producers of ProjectionImageEventOn values an Observer over the PROJECTION_EVENT_SUBJECT
 * subject, with SerializedObserver keeping onNext, onError and onComplete calls from overlapping.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.projection.ProjectionImageEventOn
import io.reactivex.Observer
import io.reactivex.observers.SerializedObserver
import io.reactivex.subjects.Subject
import org.koin.core.definition.Definition

internal val ProjectionImageEventObserverDefinition: Definition<Observer<ProjectionImageEventOn>> = {
    SerializedObserver(get<Subject<ProjectionImageEventOn>>(PROJECTION_EVENT_SUBJECT))
}
