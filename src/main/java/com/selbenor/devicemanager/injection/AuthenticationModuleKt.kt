package com.selbenor.devicemanager.injection

import androidx.lifecycle.MutableLiveData

import com.selbenor.devicemanager.authentication.AuthenticationManager
import com.selbenor.devicemanager.authentication.AuthenticationNotificationPresenter
import com.selbenor.devicemanager.authentication.AuthenticationRepository
import com.selbenor.devicemanager.authentication.AuthenticationService
import com.selbenor.devicemanager.authentication.AuthenticationTokenParser
import com.selbenor.devicemanager.authentication.AuthenticationViewModel
import com.selbenor.devicemanager.authentication.AuthenticationWidgetPresenter
import com.selbenor.devicemanager.authentication.LDAPAuthenticationUseCase
import com.selbenor.devicemanager.authentication.LogoutViewModel
import com.selbenor.devicemanager.authentication.SharedDevicesRepository
import com.selbenor.devicemanager.authentication.StorageRepository
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.utils.CheckTokenWorker
import com.selbenor.devicemanager.authentication.utils.OAuthHelper
import com.selbenor.devicemanager.domain.DetectCaptivePortalUseCase
import com.selbenor.devicemanager.domain.GetConnectedUserUseCase
import com.selbenor.devicemanager.domain.LoadAccessTokenUseCase
import com.selbenor.devicemanager.domain.LoadOldAccessTokenUseCase
import com.selbenor.devicemanager.domain.LoginUseCase
import com.selbenor.devicemanager.domain.LogoutCaptivePortalUseCase
import com.selbenor.devicemanager.domain.LogoutUseCase
import com.selbenor.devicemanager.domain.RefreshTokenUseCase
import com.selbenor.devicemanager.domain.SaveTokenUseCase
import com.selbenor.devicemanager.domain.SuspendAppsUntilAuthUseCase

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Declaration order here does not matter. Koin resolves each get() by type only when that instance
 * is first requested, so a type that no loaded module declares fails at that point, not at
 * startup.
 */
val authenticationModule = module {

    single { AuthenticationLocalRepository() }

    single {
        StorageRepository(
            loadEncryptedAccessToUseCase = get(), loadEncryptedOldAccessTokenUseCase = get(),
            refreshTokenUseCaseEncrypted = get(), authenticationLocalRepository = get()
        )
    }

    single {
        AuthenticationService(
            authenticationTokenParser = get(),
            getConnectedUserUseCase = get(),
            storageRepository = get()
        )
    }

    single {
        AuthenticationTokenParser()
    }

    single {
        AuthenticationRepository()
    }

    // A factory builds a new use case on every get(). A single keeps one instance for the whole
    // Koin lifetime.
    factory {
        SaveTokenUseCase(storageRepository = get(), tokenParser = get(), authenticationLocalRepository = get())
    }

    factory {
        LoadAccessTokenUseCase(storageRepository = get())
    }

    factory {
        LoadOldAccessTokenUseCase(storageRepository = get())
    }

    factory {
        RefreshTokenUseCase()
    }

    single {
        LogoutCaptivePortalUseCase()
    }

    single {
        DetectCaptivePortalUseCase()
    }

    single {
        LDAPAuthenticationUseCase()
    }

    single {
        AuthenticationManager(onboardingProvider = get())
    }

    // As a single, the worker keeps the instances it was given when it was created. Dependencies
    // declared as factory are therefore not renewed for it.
    single {
        CheckTokenWorker(loadOldTokenUseCase = get(), refreshTokenUseCase = get(), saveTokenUseCase = get())
    }

    single {
        SharedDevicesRepository()
    }

    // This definition is keyed only by its type. Every get() of MutableLiveData<Any> anywhere
    // receives this one shared instance.
    single {
        MutableLiveData<Any>()
    }

    single {
        OAuthHelper(
            accessTokenUseCase = get(),
            tokenParser = get(),
            saveTokenUseCase = get(),
            authenticationLocalRepository = get()
        )
    }

    single {
        LoginUseCase()
    }

    single {
        LogoutUseCase()
    }

    single {
        GetConnectedUserUseCase()
    }

    single {
        SuspendAppsUntilAuthUseCase(authPackages = get())
    }

    single {
        AuthenticationNotificationPresenter(context = get(), authenticationManager = get())
    }

    single {
        AuthenticationWidgetPresenter(
            activityConcentrationStatusLiveData = get(),
            priorityService = get(),
            context = get(),
            masterDeviceManager = get(),
            endPackages = get()
        )
    }

    // viewModel ties each instance to its ViewModelStoreOwner. It survives configuration changes
    // and is cleared along with its owner.
    viewModel {
        AuthenticationViewModel(
            loginUseCase = get(),
            detectCaptivePortalUseCase = get(),
            ldapAuthenticationUseCase = get(),
            logoutUseCase = get(),
            getConnectedUserUseCase = get()
        )
    }

    viewModel {
        LogoutViewModel(
            authenticationManager = get(), settingsRepositoryProvider = get(),
            userHistoryRepositoryProvider = get(), localAppsRepository = get(), scheduledJobHelper = get()
        )
    }
}
