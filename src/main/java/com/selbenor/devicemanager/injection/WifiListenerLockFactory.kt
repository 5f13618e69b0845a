/*
 * Supplies a new WifiListenerLock with no dependencies, and WifiNetworkListenerFactory takes its
 * lock from the scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.utils.WifiListenerLock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WifiListenerLockFactory : Function2<Scope, ParametersHolder, WifiListenerLock> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): WifiListenerLock {
        // How this definition is registered decides whether all listeners share one lock.
        return WifiListenerLock()
    }
}
