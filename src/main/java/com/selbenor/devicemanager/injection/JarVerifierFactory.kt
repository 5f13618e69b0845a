/*
 * Creates a JarVerifier around the X509Certificate found in the scope, so a certificate definition
 * must be resolvable when this one is requested.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.security.JarVerifier
import java.security.cert.X509Certificate
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object JarVerifierFactory : Function2<Scope, ParametersHolder, JarVerifier> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): JarVerifier {
        return JarVerifier(scope.get<X509Certificate>())
    }
}
