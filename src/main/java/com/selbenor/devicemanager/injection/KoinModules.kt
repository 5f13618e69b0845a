package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.annoy.domain.AndroidSettingsRepository
import com.selbenor.devicemanager.annoy.domain.DeviceLockUseCase
import com.selbenor.devicemanager.annoy.domain.HideSetupWizardNotificationUseCase
import com.selbenor.devicemanager.api.LogsService
import com.selbenor.devicemanager.api.QauldronService
import com.selbenor.devicemanager.configuration.EnvironmentSwitcherManager
import com.selbenor.devicemanager.configuration.MountedMediaConfigurationObservable
import com.selbenor.devicemanager.configuration.PayloadExecutorFactory
import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.domain.ShutdownUseCase
import com.selbenor.devicemanager.shortcuts.LauncherDatabaseHelper
import com.selbenor.devicemanager.shortcuts.ShortcutsRepository
import com.selbenor.devicemanager.shortcuts.WebShortcutUseCase
import com.selbenor.devicemanager.support.SupportRepository
import com.selbenor.devicemanager.support.SupportUseCase
import com.selbenor.devicemanager.support.SupportViewModel
import com.selbenor.devicemanager.ui.MainViewModel
import com.selbenor.devicemanager.utils.AppInstaller
import com.selbenor.devicemanager.utils.DeviceManagerConfigurationFiles
import com.selbenor.devicemanager.utils.DiskSpaceInfoManagerLauncher
import com.selbenor.devicemanager.utils.LauncherUtils
import com.selbenor.devicemanager.utils.OnBoardingLauncher
import com.selbenor.devicemanager.utils.WifiListenerLock
import com.selbenor.devicemanager.utils.WifiNetworkListener
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutorFactory
import com.fennevik.scriptrunner.libraries.FileSystemHelper
import com.fennevik.sqoolcommon.configuration.ConfigurationApi
import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import com.fennevik.sqoolcommon.security.JarVerifier
import com.fennevik.sqoolcommon.status.CommandManager
import com.fennevik.sqoolcommon.tracking.TrackingManager

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.security.cert.X509Certificate

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Definitions resolve lazily on first get, so their order here does not matter; each single is
 * built once and then shared.
 */
val deviceManagerAppModule = module {
    single<OkHttpClient>(definition = okHttpClientDefinition)
    // bind also registers this same instance under Interceptor, so get<Interceptor>() returns it
    // rather than a new object.
    single<AddDeviceIdHeaderInterceptor>(definition = addDeviceIdHeaderInterceptorDefinition) bind Interceptor::class
    // Koin keys definitions by class only, so every Observable<*> here would clash without its
    // qualifier; a consumer must ask with the same qualifier and cast to the element type.
    single<Observable<*>>(
        qualifier = TypeQualifier(ConfigurationServices::class),
        definition = configurationServicesObservableDefinition
    )

    single<Observable<*>>(
        qualifier = TypeQualifier(MQTTConfiguration::class),
        definition = mqttConfigurationObservableDefinition
    )
    single<Observable<*>>(
        qualifier = TypeQualifier(DeviceManagerConfigurationFiles::class),
        definition = deviceManagerConfigurationFilesObservableDefinition
    )
    single<Observable<*>>(
        qualifier = TypeQualifier(QauldronService::class),
        definition = qauldronServiceObservableDefinition
    )
    single<Observable<*>>(qualifier = TypeQualifier(LogsService::class), definition = logsServiceObservableDefinition)
    single<ConfigurationApi>(definition = configurationApiDefinition)

    // This Observable<*> uses a named qualifier rather than a TypeQualifier, so lookups must pass
    // VERIFIED_CONNECTION itself.
    single<Observable<*>>(qualifier = VERIFIED_CONNECTION, definition = verifiedConnectionObservableDefinition)
    single<DiskSpaceInfoManagerLauncher>(definition = diskSpaceInfoManagerLauncherDefinition)
    single<MountedMediaConfigurationObservable>(definition = mountedMediaConfigurationObservableDefinition)
    single<Observable<*>>(qualifier = TypeQualifier(ScriptContext::class), definition = scriptContextObservableDefinition)

    // Each event stream has separate qualifiers for its subject and its observer side, so a
    // consumer that only emits can ask for the Observer alone.
    single<PublishSubject<*>>(qualifier = PLATFORM_EVENT_SUBJECT, definition = platformEventSubjectDefinition)
    single<Observer<*>>(qualifier = PLATFORM_EVENT_OBSERVER, definition = platformEventObserverDefinition)
    single<Subject<*>>(qualifier = PROCESS_EVENT_SUBJECT, definition = processEventSubjectDefinition)
    single<Observer<*>>(qualifier = PROCESS_EVENT_OBSERVER, definition = processEventObserverDefinition)
    single<Subject<*>>(qualifier = STATUS_EVENT_SUBJECT, definition = statusEventSubjectDefinition)
    single<Observer<*>>(qualifier = STATUS_EVENT_OBSERVER, definition = statusEventObserverDefinition)
    single<Subject<*>>(qualifier = PROJECTION_EVENT_SUBJECT, definition = projectionEventSubjectDefinition)
    single<Observer<*>>(qualifier = PROJECTION_EVENT_OBSERVER, definition = projectionEventObserverDefinition)
    single<Subject<*>>(qualifier = ONBOARDING_ENABLED_SUBJECT, definition = onboardingEnabledSubjectDefinition)
    single<Subject<*>>(qualifier = UI_REPORTING_ITEMS_SUBJECT, definition = uiReportingItemsSubjectDefinition)
    single<Observable<*>>(qualifier = UI_REPORTING_ITEMS_OBSERVABLE, definition = uiReportingItemsObservableDefinition)

    single<ScriptExecutorFactory>(definition = scriptExecutorFactoryDefinition)
    single<ShutdownUseCase>(definition = shutdownUseCaseDefinition)

    single<PayloadExecutorFactory>(definition = payloadExecutorFactoryDefinition)

    single<PreferencesRepository>(definition = preferencesRepositoryDefinition)

    // Only one unqualified X509Certificate can live here; any second certificate would need its
    // own qualifier.
    single<X509Certificate>(definition = x509CertificateDefinition)

    single<AppInstaller>(definition = appInstallerDefinition)

    single<LauncherUtils>(definition = launcherUtilsDefinition)
    single<OnBoardingLauncher>(definition = onBoardingLauncherDefinition)
    single<WifiNetworkListener>(definition = wifiNetworkListenerDefinition)
    single<WifiListenerLock>(definition = wifiListenerLockDefinition)

    single<TrackingManager>(definition = trackingManagerDefinition)
    // This Map<*, *> has no qualifier, so it is the only unqualified Map that can be registered in
    // this module.
    single<Map<*, *>>(definition = mapDefinition)
    single<CommandManager>(definition = commandManagerDefinition)
    single<JarVerifier>(definition = jarVerifierDefinition)
    single<FileSystemHelper>(definition = fileSystemHelperDefinition)
    single<EnvironmentSwitcherManager>(definition = environmentSwitcherManagerDefinition)
    // factory, not single, so each request builds a new view model instead of sharing one across
    // screens.
    factory<MainViewModel>(definition = mainViewModelDefinition)
    factory<SupportViewModel>(definition = supportViewModelDefinition)

    single<SupportUseCase>(definition = supportUseCaseDefinition)
    single<SupportRepository>(definition = supportRepositoryDefinition)

    single<AndroidSettingsRepository>(definition = androidSettingsRepositoryDefinition)
    single<HideSetupWizardNotificationUseCase>(definition = hideSetupWizardNotificationUseCaseDefinition)

    // Lock Device UseCase
    single<DeviceLockUseCase>(definition = deviceLockUseCaseDefinition)

    // Shortcuts
    single<ShortcutsRepository>(definition = shortcutsRepositoryDefinition)

    // Web Shortcut
    single<WebShortcutUseCase>(definition = webShortcutUseCaseDefinition)
    single<LauncherDatabaseHelper>(definition = launcherDatabaseHelperDefinition)
}
