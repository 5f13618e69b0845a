package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.authentication.AuthenticationRepository
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.domain.RefreshTokenUseCase
import com.selbenor.devicemanager.domain.RefreshTokenUseCaseImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin factory: builds the use case from the scope's AuthenticationRepository and AuthenticationLocalRepository
internal val RefreshTokenUseCaseFactory: (Scope, ParametersHolder) -> RefreshTokenUseCase = { it, _ ->
    RefreshTokenUseCaseImpl(it.get<AuthenticationRepository>(), it.get<AuthenticationLocalRepository>())
}
