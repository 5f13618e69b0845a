/*
 * Creates a WifiSystemLibrary for Koin from the Android context and a WifiListenerLock resolved in
 * the calling scope.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.j2v8.library.WifiSystemLibrary
import com.selbenor.devicemanager.utils.WifiListenerLock
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WifiSystemLibraryDefinition : Function2<Scope, ParametersHolder, WifiSystemLibrary> {
    /**
     * Whether the WifiListenerLock is shared with other holders depends on how that type is
     * registered. This definition only fetches it by class with no qualifier.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): WifiSystemLibrary = WifiSystemLibrary(
            scope.androidContext(),
            scope.get<WifiListenerLock>(WifiListenerLock::class, null, null)
    )
}
