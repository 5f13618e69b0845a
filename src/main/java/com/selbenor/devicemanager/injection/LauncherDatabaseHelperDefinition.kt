/*
 * Koin definition that builds a LauncherDatabaseHelper on top of the Android application's
 * ContentResolver.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.shortcuts.LauncherDatabaseHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LauncherDatabaseHelperDefinition : Function2<Scope, ParametersHolder, LauncherDatabaseHelper> {
    override fun invoke(scope: Scope, params: ParametersHolder): LauncherDatabaseHelper {
        // androidContext() requires Koin to have been started with an Android context; otherwise
        // resolving this definition fails.
        val contentResolver = scope.androidContext().contentResolver
        return LauncherDatabaseHelper(contentResolver)
    }
}
