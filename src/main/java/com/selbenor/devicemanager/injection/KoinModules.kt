/*
 * Declares the Koin modules that build the device manager's services and the named qualifiers that
 * tell apart beans sharing one erased type. Nearly every bean is a singleton built by a separate
 * definition object; the two view models are factories instead. Rx streams, the command map and
 * several configuration observables are registered under raw types such as Observable<*> or
 * Subject<*>, so a consumer must name the same qualifier and declared type to reach the right
 * instance. autoStartModule holds a lazy Single that, once subscribed, resolves and starts the
 * long-running managers in a fixed order.
 */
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

import android.os.Environment
import android.os.UserHandle
import com.fennevik.common.android.tracking.CrashlyticsTracker
import com.fennevik.common.android.tracking.FirebaseTracker
import com.fennevik.common.android.utils.sslContextForTrustedCertificatesInDirectory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import com.fennevik.common.utils.TrustEveryoneManagerCompat
import com.fennevik.common.utils.tryOrNull
import com.fennevik.sqoolcommon.tracking.TrackingEvent
import com.google.firebase.FirebaseApp
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.annoy.ResetPreferredApplicationsWorker
import com.selbenor.devicemanager.configuration.FileHandler
import com.selbenor.devicemanager.configuration.PayloadGarbageCollector
import com.selbenor.devicemanager.configuration.ScriptsManager
import com.selbenor.devicemanager.configuration.WhenFilter
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import com.selbenor.devicemanager.retainedtopics.RetainedEnslavementTopicManager
import com.selbenor.devicemanager.retainedtopics.RetainedStatusTopicManager
import com.selbenor.devicemanager.utils.ProcessWatcher
import com.selbenor.devicemanager.utils.moveBadFiles
import io.reactivex.Single
import java.util.logging.Level
import java.util.logging.Logger
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named

/**
 * Koin compares qualifiers by their text, so two constants with the same string would select the
 * same bean.
 */
val ONBOARDING_ENABLED_SUBJECT = named("OnboardingEnabledSubject")
val UI_REPORTING_ITEMS_SUBJECT = named("UiReportingItemsSubject")
val UI_REPORTING_ITEMS_OBSERVABLE = named("UiReportingItemsObservable")
/**
 * Each event stream gets a SUBJECT and an OBSERVER qualifier, and each qualifier is bound to its
 * own definition below.
 */
val PLATFORM_EVENT_SUBJECT = named("PlatformEventSubject")
val PLATFORM_EVENT_OBSERVER = named("PlatformEventObserver")
val PROCESS_EVENT_SUBJECT = named("ProcessEventSubject")
val PROCESS_EVENT_OBSERVER = named("ProcessEventObserver")
val STATUS_EVENT_SUBJECT = named("StatusEventSubject")
val STATUS_EVENT_OBSERVER = named("StatusEventObserver")
val PROJECTION_EVENT_SUBJECT = named("ProjectionEventSubject")
val PROJECTION_EVENT_OBSERVER = named("ProjectionEventObserver")

val VERIFIED_CONNECTION = named("VerifiedConnection")

/**
 * Keys the startup Single in autoStartModule; a caller needs this qualifier to fetch and subscribe
 * to it.
 */
val STARTER = named("Starter")

val deviceManagerAppModule = module {
    // A single is built once per Koin container, on its first lookup, and then reused.
    single<OkHttpClient>(definition = OkHttpClientDefinition)
    // The extra bind lets a lookup of Interceptor return this same instance as well as the
    // concrete type.
    single<AddDeviceIdHeaderInterceptor>(definition = AddDeviceIdHeaderInterceptorDefinition) bind Interceptor::class
    // Generic arguments are erased, so the Observable<*> beans in this block would collide without
    // a qualifier; the class passed to TypeQualifier serves only as the lookup key.
    single<Observable<*>>(
        qualifier = TypeQualifier(ConfigurationServices::class),
        definition = ConfigurationServicesObservableProvider::invoke
    )

    single<Observable<*>>(
        qualifier = TypeQualifier(MQTTConfiguration::class),
        definition = MqttConfigurationObservableFactory
    )
    single<Observable<*>>(
        qualifier = TypeQualifier(DeviceManagerConfigurationFiles::class),
        definition = DeviceManagerConfigurationFilesObservableDefinition
    )
    single<Observable<*>>(
        qualifier = TypeQualifier(QauldronService::class),
        definition = QauldronServiceObservableDefinition
    )
    single<Observable<*>>(qualifier = TypeQualifier(LogsService::class), definition = LogsServiceObservableDefinition::invoke)
    single<ConfigurationApi>(definition = ConfigurationApiDefinition::invoke)

    // This Observable is keyed by a named qualifier rather than a TypeQualifier.
    single<Observable<*>>(qualifier = VERIFIED_CONNECTION, definition = VerifiedConnectionObservableDefinition::invoke)
    single<DiskSpaceInfoManagerLauncher>(definition = DiskSpaceInfoManagerLauncherDefinition)
    single<MountedMediaConfigurationObservable>(definition = MountedMediaConfigurationObservableDefinition)
    single<Observable<*>>(qualifier = TypeQualifier(ScriptContext::class), definition = ScriptContextObservableDefinition)

    // Declared as PublishSubject<*>, unlike the other subjects, so a lookup for Subject<*> under
    // this qualifier would not match it.
    single<PublishSubject<*>>(qualifier = PLATFORM_EVENT_SUBJECT, definition = PlatformEventSubjectDefinition)
    single<Observer<*>>(qualifier = PLATFORM_EVENT_OBSERVER, definition = PlatformEventObserverDefinition)
    single<Subject<*>>(qualifier = PROCESS_EVENT_SUBJECT, definition = ProcessEventSubjectDefinition)
    single<Observer<*>>(qualifier = PROCESS_EVENT_OBSERVER, definition = ProcessEventObserverDefinition)
    single<Subject<*>>(qualifier = STATUS_EVENT_SUBJECT, definition = StatusEventSubjectDefinition)
    single<Observer<*>>(qualifier = STATUS_EVENT_OBSERVER, definition = StatusEventObserverDefinition)
    single<Subject<*>>(qualifier = PROJECTION_EVENT_SUBJECT, definition = ProjectionImageEventSubjectDefinition)
    single<Observer<*>>(qualifier = PROJECTION_EVENT_OBSERVER, definition = ProjectionImageEventObserverDefinition)
    single<Subject<*>>(qualifier = ONBOARDING_ENABLED_SUBJECT, definition = DefaultEnabledSubject::invoke)
    // The reporting items have separate subject and observable beans under two qualifiers.
    single<Subject<*>>(qualifier = UI_REPORTING_ITEMS_SUBJECT, definition = ReportingItemsSubject::invoke)
    single<Observable<*>>(qualifier = UI_REPORTING_ITEMS_OBSERVABLE, definition = ReportingItemsObservable::invoke)

    single<ScriptExecutorFactory>(definition = ScriptExecutorFactoryProvider::invoke)
    single<ShutdownUseCase>(definition = ShutdownUseCaseProvider::invoke)

    single<PayloadExecutorFactory>(definition = PayloadExecutorFactoryProvider::invoke)

    single<PreferencesRepository>(definition = PreferencesRepositoryProvider::invoke)

    single<X509Certificate>(definition = CertificateProvider::invoke)

    single<AppInstaller>(definition = AppInstallerProvider::invoke)

    single<LauncherUtils>(definition = LauncherUtilsProvider::invoke)
    single<OnBoardingLauncher>(definition = OnBoardingLauncherProvider::invoke)
    single<WifiNetworkListener>(definition = WifiNetworkListenerFactory::invoke)
    single<WifiListenerLock>(definition = WifiListenerLockFactory::invoke)

    single<TrackingManager>(definition = TrackingManagerFactory::invoke)
    // Registered without a qualifier, so it is what any unqualified lookup of Map<*, *> returns.
    single<Map<*, *>>(definition = CommandHandlerMapFactory::invoke)
    single<CommandManager>(definition = CommandManagerFactory::invoke)
    single<JarVerifier>(definition = JarVerifierFactory::invoke)
    single<FileSystemHelper>(definition = FileSystemHelperFactory::invoke)
    single<EnvironmentSwitcherManager>(definition = EnvironmentSwitcherManagerFactory::invoke)
    // A factory creates a new view model on every lookup, unlike the singles above.
    factory<MainViewModel>(definition = MainViewModelFactory::invoke)
    factory<SupportViewModel>(definition = SupportViewModelFactory::invoke)

    single<SupportUseCase>(definition = SupportUseCaseFactory::invoke)
    single<SupportRepository>(definition = SupportRepositoryFactory::invoke)

    single<AndroidSettingsRepository>(definition = AndroidSettingsRepositoryFactory::invoke)
    single<HideSetupWizardNotificationUseCase>(definition = HideSetupWizardNotificationUseCaseDefinition::invoke)

    // Lock Device UseCase
    single<DeviceLockUseCase>(definition = DeviceLockUseCaseDefinition::invoke)

    // Shortcuts
    single<ShortcutsRepository>(definition = ShortcutsRepositoryDefinition::invoke)

    // Web Shortcut
    single<WebShortcutUseCase>(definition = WebShortcutUseCaseDefinition::invoke)
    single<LauncherDatabaseHelper>(definition = LauncherDatabaseHelperDefinition::invoke)
}

val payloadGarbageCollectorModule = module {

    single<PayloadGarbageCollector>(definition = PayloadGarbageCollectorFactory)

    single<FileHandler>(definition = PayloadFileHandlerFactory)

    // Its qualifier is an inline string rather than one of the constants above, so callers must
    // repeat the exact text.
    single<Observable<*>>(named("PayloadIdObservable"), definition = PayloadObservableFactory)
}

/**
 * The module body is handed to NoSignInModuleDefinition, which receives the module DSL as its
 * argument.
 */
val noSignInModule = module { NoSignInModuleDefinition(this) }

/**
 * createdAtStart builds the STARTER single when Koin starts, but Single.fromCallable defers its
 * body until a subscription, and each subscription runs the whole sequence again.
 */
val autoStartModule = module(createdAtStart = true) {
    single(STARTER) {
        Single.fromCallable {
            // Runs before any watcher or manager below is started.
            get<ExecutionContext>().moveBadFiles()
            // The result is discarded; the call only forces Koin to create the FirebaseApp bean at
            // this point.
            get<FirebaseApp>()
            get<ProcessWatcher>().start()
            get<PayloadGarbageCollector>().start()
            val mUserManager = get<AnnoyUserManager>()
            // The command manager starts only when AnnoyUserManager reports the main user; other
            // users skip it.
            if (mUserManager.isMainUser()) {
                get<CommandManager>().start()
            }
            get<ScriptsManager>().start()
            // User creation is restricted only when the current user is reported as restricted.
            if (mUserManager.isUserRestricted()) {
                mUserManager.restrictUserCreation()
            }
            get<OnBoardingLauncher>().start()
            // Resolved for the side effect of creating the helper; nothing is started on it.
            get<DeviceManagerMigrationHelper>()
            get<RetainedStatusTopicManager>().start()
            get<RetainedEnslavementTopicManager>().start()
            get<DiskSpaceInfoManagerLauncher>().start()
            // Last step of the sequence; it gets the application context from Koin.
            ResetPreferredApplicationsWorker.launchResetPreferredApplicationsWorker(androidContext())
        }

    }
}

/**
 * Both trackers are bound to TrackingEvent.Tracker, so that interface resolves to two candidate
 * beans.
 */
val analyticsModule = module {
    single { FirebaseTracker(androidContext()) } bind TrackingEvent.Tracker::class
    // The three get() calls are resolved from CrashlyticsTracker's constructor parameter types.
    single { CrashlyticsTracker(get(), get(), get()) } bind TrackingEvent.Tracker::class
}

// Adds the CA certificates installed by the current Android user to the client.
@Suppress("DEPRECATION")
internal fun OkHttpClient.withUserCertificates(): OkHttpClient = try {
    // UserHandle.myUserId is called through reflection with a null receiver because the method is
    // static; any lookup or invocation failure drops into the catch below.
    val userId = Class.forName(UserHandle::class.java.name).getMethod("myUserId").invoke(null) as Int
    // For user 0 this resolves to the data directory plus misc/user/0/cacerts-added.
    val userCerts = Environment
        .getDataDirectory()
        .resolve("misc/user/$userId/cacerts-added")
    // newBuilder returns a builder based on this client, so the receiver itself stays unchanged.
    newBuilder()
        .sslSocketFactory(
            sslContextForTrustedCertificatesInDirectory(userCerts)
                .socketFactory,
            TrustEveryoneManagerCompat()
        )
        .build()
} catch (e: Exception) {
    // Logging happens only when the global logger accepts SEVERE messages.
    val level = Level.SEVERE
    if (Logger.getGlobal().isLoggable(level)) {
        val logData: LogData = Log.getLogData(3)
        // Logging is skipped when no logger is obtained for the tag or that logger rejects SEVERE.
        tryOrNull { Logger.getLogger(logData.tag) }
            ?.takeIf { it.isLoggable(level) }
            ?.logp(level, logData.className, logData.toString(), "Error while reading user directories ", e)
    }
    // On any exception the original client is returned, so callers always get a usable client,
    // just without the user certificates.
    this
}
