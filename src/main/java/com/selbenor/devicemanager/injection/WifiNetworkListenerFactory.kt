/*
 * Builds a WifiNetworkListener from the Android context and a WifiListenerLock resolved from the
 * scope, such as one made by WifiListenerLockFactory.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.utils.WifiListenerLock
import com.selbenor.devicemanager.utils.WifiNetworkListener
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WifiNetworkListenerFactory : Function2<Scope, ParametersHolder, WifiNetworkListener> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): WifiNetworkListener {
        // The lock is looked up on each call, so whether listeners share a lock follows how the
        // lock definition is registered.
        return WifiNetworkListener(scope.androidContext(), scope.get<WifiListenerLock>())
    }
}
