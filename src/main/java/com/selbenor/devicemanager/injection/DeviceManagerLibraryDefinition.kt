/*
 * Builds a DeviceManagerLibrary for Koin from four things: the Android context, Gson, a Boolean
 * Subject qualified by ONBOARDING_ENABLED_SUBJECT, and a command handler map. The map is fetched
 * lazily through ScopeMapProvider rather than while the library is being constructed.
 */
package com.selbenor.devicemanager.injection

import com.google.gson.Gson
import com.selbenor.devicemanager.j2v8.library.DeviceManagerLibrary
import com.fennevik.sqoolcommon.status.CommandHandler
import io.reactivex.subjects.Subject
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeviceManagerLibraryDefinition : Function2<Scope, ParametersHolder, DeviceManagerLibrary> {
    // Resolves the command handler map from the scope on first access.
    internal class ScopeMapProvider(private val scope: Scope): Function0<Map<String, CommandHandler>> {
        /**
         * The lookup uses the raw Map class with no qualifier, so whichever Map definition the
         * scope holds under that type is returned.
         */
        override fun invoke(): Map<String, CommandHandler> = scope.get<Map<String, CommandHandler>>(Map::class, null, null)
    }

    /**
     * Because of lazy, the map lookup runs only when the Lazy value is first read. If no map
     * definition exists, the failure surfaces at that moment rather than while this library is
     * being created.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceManagerLibrary = DeviceManagerLibrary(
            scope.androidContext(),
            lazy(ScopeMapProvider(scope)),
            scope.get<Gson>(Gson::class, null, null),
            scope.get<Subject<Boolean>>(Subject::class, ONBOARDING_ENABLED_SUBJECT, null)
    )
}
