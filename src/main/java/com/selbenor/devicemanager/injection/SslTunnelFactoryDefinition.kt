/*
 * Supplies an SslTunnelFactory from its no-argument constructor, reading nothing from the scope or
 * parameters.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.common.android.ssl.SslTunnelFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SslTunnelFactoryDefinition : (Scope, ParametersHolder) -> SslTunnelFactory {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SslTunnelFactory {
        return SslTunnelFactory()
    }
}
