/*
 * Creates a DeviceManagerMigrationHelper for Koin from a Context and an AnnoyUserManager, both
 * resolved in the calling scope.
 */
package com.selbenor.devicemanager.injection

import android.content.Context
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeviceManagerMigrationHelperDefinition : Function2<Scope, ParametersHolder, DeviceManagerMigrationHelper> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceManagerMigrationHelper {
        // The Context is requested by type with no qualifier, and the ParametersHolder is never
        // read.
        return DeviceManagerMigrationHelper(
                scope.get<Context>(Context::class, null, null),
                scope.get<AnnoyUserManager>(AnnoyUserManager::class, null, null)
        )
    }
}
