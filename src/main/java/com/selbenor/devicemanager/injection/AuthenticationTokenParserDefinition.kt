/*
 * Koin definition for AuthenticationTokenParser, built with one dependency that Koin resolves by
 * type.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.AuthenticationTokenParser
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The parameters holder is ignored, so callers cannot pass values at injection time.
 */
internal val AuthenticationTokenParserDefinition: (Scope, ParametersHolder) -> AuthenticationTokenParser = { scope, _ ->
    AuthenticationTokenParser(scope.get())
}
