/*
 * Supplies a Boolean subject that starts as true, so each new subscriber gets true at once until
 * another value is pushed.
 */
package com.selbenor.devicemanager.injection

import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DefaultEnabledSubject : Function2<Scope, ParametersHolder, Subject<Boolean>> {
    override fun invoke(scope: Scope, params: ParametersHolder): Subject<Boolean> = BehaviorSubject.createDefault<Boolean>(true)
}
