/*
 * Creates the status-event subject as an unbounded ReplaySubject that keeps all emitted events and
 * replays them to each new subscriber.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.status.StatusEvent
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.Subject
import org.koin.core.definition.Definition

internal val StatusEventSubjectDefinition: Definition<Subject<StatusEvent<*>>> = {
    ReplaySubject.create()
}
