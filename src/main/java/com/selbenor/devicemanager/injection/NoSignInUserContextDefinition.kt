/*
 * Koin definition that returns a new UserContext whose three positional flags are false and whose
 * role is UNKNOWN on every invocation.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.business.UserContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NoSignInUserContextDefinition : Function2<Scope, ParametersHolder, UserContext> {
    override fun invoke(scope: Scope, params: ParametersHolder): UserContext {
        return UserContext(false, false, false, role = UserContext.Role.UNKNOWN)
    }
}
