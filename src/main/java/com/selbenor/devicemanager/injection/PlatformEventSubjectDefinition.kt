/*
 * Creates the platform-event PublishSubject, which does not replay events emitted before a
 * subscriber attaches.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.model.PlatformEvent
import io.reactivex.subjects.PublishSubject
import org.koin.core.definition.Definition

internal val PlatformEventSubjectDefinition: Definition<PublishSubject<PlatformEvent>> = {
    PublishSubject.create()
}
