/*
 * Creates a TrackingManager from every TrackingEvent.Tracker and every TrackingContext.Visitor
 * definition in the scope.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.tracking.TrackingContext
import com.fennevik.sqoolcommon.tracking.TrackingEvent
import com.fennevik.sqoolcommon.tracking.TrackingManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrackingManagerFactory : Function2<Scope, ParametersHolder, TrackingManager> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): TrackingManager {
        // getAll returns an empty list when no definitions are bound, so the manager can still be
        // built with no trackers or visitors.
        return TrackingManager(scope.getAll<TrackingEvent.Tracker>(), scope.getAll<TrackingContext.Visitor>())
    }
}
