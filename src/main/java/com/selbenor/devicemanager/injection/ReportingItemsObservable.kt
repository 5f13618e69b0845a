/*
 * Returns the UI reporting-items subject, looked up by the UI_REPORTING_ITEMS_SUBJECT qualifier,
 * in serialized form, so emissions from several threads are delivered one at a time. The
 * Observable return type shows callers only the observing side.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.tracking.UiReportingItem
import io.reactivex.Observable
import io.reactivex.subjects.Subject
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ReportingItemsObservable : Function2<Scope, ParametersHolder, Observable<List<UiReportingItem>>> {
    override fun invoke(scope: Scope, params: ParametersHolder): Observable<List<UiReportingItem>> = scope.get<Subject<List<UiReportingItem>>>(qualifier = UI_REPORTING_ITEMS_SUBJECT).serialize()
}
