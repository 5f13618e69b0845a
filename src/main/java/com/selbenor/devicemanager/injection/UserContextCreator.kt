package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.business.UserContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UserContextCreator : Function2<Scope, ParametersHolder, UserContext> {
    /**
     * Scope and parameters are ignored, and nothing is taken from Koin.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): UserContext = UserContext()
}
