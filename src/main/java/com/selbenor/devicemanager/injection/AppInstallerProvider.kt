/*
 * Builds an AppInstaller for Koin from the scope's Android context and an annoyUserManager that
 * the same scope resolves by type.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.utils.AppInstaller
import kotlin.jvm.functions.Function2
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object AppInstallerProvider : Function2<Scope, ParametersHolder, AppInstaller> {
    override fun invoke(scope: Scope, params: ParametersHolder) = AppInstaller(
        context = scope.androidContext(),
        annoyUserManager = scope.get()
    )
}
