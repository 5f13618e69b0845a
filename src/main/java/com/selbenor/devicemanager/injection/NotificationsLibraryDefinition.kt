/*
 * Creates a NotificationsLibrary for Koin from the Android context and the scope's Gson instance.
 */
package com.selbenor.devicemanager.injection

import com.google.gson.Gson
import com.selbenor.devicemanager.j2v8.library.NotificationsLibrary
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NotificationsLibraryDefinition : Function2<Scope, ParametersHolder, NotificationsLibrary> {
    /**
     * androidContext() throws if Koin was started without an Android context. The Gson lookup
     * fails if no Gson definition is registered.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): NotificationsLibrary = NotificationsLibrary(
            scope.androidContext(),
            scope.get<Gson>(Gson::class, null, null)
    )
}
