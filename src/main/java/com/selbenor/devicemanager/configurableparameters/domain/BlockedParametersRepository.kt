/*
 * Contract for streaming the blocked-parameters fact as a Flow, plus reading and toggling an
 * override flag.
 */
package com.selbenor.devicemanager.configurableparameters.domain

import kotlinx.coroutines.flow.Flow

interface BlockedParametersRepository {

    suspend fun getBlockedParametersFact(): Flow<BlockedParameters?>

    fun isBlockedParametersOverrideEnabled(): Boolean

    fun toggleBlockedParametersOverride(isEnabled: Boolean)
}
