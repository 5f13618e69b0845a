package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.business.UserContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UserContextCreator : Function2<Scope, ParametersHolder, UserContext> {
    /**
     * Scope and parameters are ignored, and nothing is taken from Koin: no one is signed in here.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): UserContext =
        UserContext(isSignedIn = false, canSignIn = false, canSignUp = false, role = UserContext.Role.UNKNOWN)
}
