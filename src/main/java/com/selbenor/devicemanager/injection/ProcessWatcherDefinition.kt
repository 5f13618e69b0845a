/*
 * Constructs the ProcessWatcher from the Android context, the device id read from
 * ExecutionContext, and shared reactive bindings, including both the observable and the injecter
 * bound for the global configuration.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.tracking.ProcessEvent
import com.selbenor.devicemanager.utils.ProcessWatcher
import com.fennevik.common.context.ExecutionContext
import io.reactivex.subjects.Subject
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import unnamed.GLOBAL_CONFIG_OBSERVABLE
import unnamed.GLOBAL_CONFIG_INJECTER

object ProcessWatcherDefinition : (Scope, ParametersHolder) -> ProcessWatcher {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProcessWatcher {
        return ProcessWatcher(
                scope.androidContext(),
                scope.get<ExecutionContext>().deviceId,
                scope.get<Subject<ProcessEvent<*>>>(PROCESS_EVENT_SUBJECT).hide(),
                // The reporting subject is registered as a Subject and handed over as its observer side
                scope.get(Subject::class, UI_REPORTING_ITEMS_SUBJECT),
                scope.get(GLOBAL_CONFIG_OBSERVABLE),
                scope.get(GLOBAL_CONFIG_INJECTER))
    }
}
