/*
 * Koin definition that wires a HideSetupWizardNotificationUseCase from the scope's
 * AndroidSettingsRepository and AnnoyUserManager.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.annoy.domain.AndroidSettingsRepository
import com.selbenor.devicemanager.annoy.domain.HideSetupWizardNotificationUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object HideSetupWizardNotificationUseCaseDefinition : Function2<Scope, ParametersHolder, HideSetupWizardNotificationUseCase> {
    override fun invoke(scope: Scope, params: ParametersHolder): HideSetupWizardNotificationUseCase {
        val androidSettingsRepository = scope.get<AndroidSettingsRepository>()
        val annoyUserManager = scope.get<AnnoyUserManager>()

        // The constructor takes the user manager first and the settings repository second, the
        // reverse of the order they are resolved above; the two lookups are independent, so that
        // order does not matter.
        return HideSetupWizardNotificationUseCase(annoyUserManager, androidSettingsRepository)
    }
}
