/*
 * Koin definition for MountedMediaConfigurationObservable that wires in the Android context, the
 * gson and certificate dependencies resolved by type, and the platform-event stream.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.configuration.MountedMediaConfigurationObservable
import com.selbenor.devicemanager.model.PlatformEvent
import io.reactivex.subjects.PublishSubject
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition
import org.koin.core.parameter.ParametersHolder

internal val MountedMediaConfigurationObservableDefinition:
    Definition<MountedMediaConfigurationObservable> =
    { parametersHolder: ParametersHolder ->
        MountedMediaConfigurationObservable(
            context = androidContext(),
            gson = get(),
            platformEventsObservable = get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT)
                .hide(),
            certificate = get()
        )
    }
