/*
 * Creates a BehaviorSubject for lists of UI reporting items with no starting value. Once a list
 * has been emitted, each new subscriber receives the latest one.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.tracking.UiReportingItem
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ReportingItemsSubject : Function2<Scope, ParametersHolder, Subject<List<UiReportingItem>>> {
    override fun invoke(scope: Scope, params: ParametersHolder): Subject<List<UiReportingItem>> = BehaviorSubject.create<List<UiReportingItem>>()
}
