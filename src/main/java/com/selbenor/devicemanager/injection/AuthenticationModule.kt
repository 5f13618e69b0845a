/*
 * Declares the Koin module that wires the authentication layer: repositories, use cases,
 * presenters and helpers are registered as singletons, and two view models use the viewModel DSL.
 * Each get() is resolved from the Koin graph by the parameter's type, so the constructors depend
 * on matching definitions loaded alongside this module. In this module only the LiveData holder is
 * built eagerly; the other singletons are created on first request.
 */
package com.selbenor.devicemanager.injection

import androidx.lifecycle.MutableLiveData
import com.selbenor.devicemanager.authentication.AuthenticationManager
import com.selbenor.devicemanager.authentication.AuthenticationManagerImpl
import com.selbenor.devicemanager.authentication.LDAPAuthenticationUseCase
import com.selbenor.devicemanager.authentication.SharedDevicesRepository
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.utils.OAuthHelper
import com.selbenor.devicemanager.domain.DetectCaptivePortalUseCase
import com.selbenor.devicemanager.domain.LoginUseCase
import com.selbenor.devicemanager.domain.LogoutCaptivePortalUseCase
import com.selbenor.devicemanager.domain.LogoutCaptivePortalUseCaseImpl
import com.selbenor.devicemanager.domain.LogoutUseCase
import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.utils.LiveDataResultState
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.qualifier.named
import org.koin.dsl.module

val authenticationModule = module {
    single { AuthenticationLocalRepository(androidContext(), get(), get(), get()) }
    single(definition = StorageRepositoryDefinition)
    // The cast binds the singleton under the AuthenticationManager interface, so consumers resolve
    // it by that type.
    single { AuthenticationManagerImpl(androidContext(), get(), get(), get()) as AuthenticationManager }
    single(definition = AuthenticationServiceDefinition)
    single(definition = AuthenticationRepositoryDefinition)
    single(definition = AuthenticationTokenParserDefinition)
    single { SharedDevicesRepository(get(), get(), get(), get(), get()) }
    single(definition = LoadAccessTokenUseCaseDefinition)
    single(definition = LoadOldAccessTokenUseCaseDefinition)
    single(definition = SaveTokenUseCaseDefinition)
    single(definition = RefreshTokenUseCaseFactory)
    single { LDAPAuthenticationUseCase() }
    single { DetectCaptivePortalUseCase(get()) }
    // createdAtStart builds this holder when Koin starts. Because it is unqualified, every get()
    // of this LiveData type receives the same shared instance.
    single(createdAtStart = true) {
        MutableLiveData<LiveDataResultState<String>>()
    }
    single { LoginUseCase(get(), get(), get(), get(), get(), get(), androidContext(), get(), get(), get(), get()) }
    // The subject is looked up by the PLATFORM_EVENT_SUBJECT qualifier, and hide() passes a
    // read-only Observable, so LogoutUseCase can receive platform events but cannot emit them.
    single { LogoutUseCase(get(), get(), get(), get(), androidContext(), get(), get(), get<PublishSubject<PlatformEvent>>(PLATFORM_EVENT_SUBJECT).hide()) }
    single { LogoutCaptivePortalUseCaseImpl(get()) as LogoutCaptivePortalUseCase }
    single(definition = ConnectedUserUseCaseDefinition)
    single(definition = SuspendAppsUntilAuthDefinition)
    single(definition = AuthenticationNotificationPresenterDefinition)
    single(definition = AuthenticationWidgetPresenterDefinition)
    // The configuration stream is requested with the named<ConfigurationServices>() qualifier; an
    // unqualified Observable definition would not satisfy it.
    single { OAuthHelper(androidContext(), get<Observable<ConfigurationServices>>(named<ConfigurationServices>()), get(), get(), get(), get()) }
    viewModel(definition = AuthenticationViewModelDefinition)
    viewModel(definition = LogoutViewModelDefinition)
}
