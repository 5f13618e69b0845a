package com.selbenor.devicemanager.injection

import android.os.Environment
import android.os.UserHandle
import com.google.firebase.FirebaseApp
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.annoy.ResetPreferredApplicationsWorker
import com.selbenor.devicemanager.configuration.PayloadGarbageCollector
import com.selbenor.devicemanager.configuration.ScriptsManager
import com.selbenor.devicemanager.configuration.WhenFilter
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import com.selbenor.devicemanager.retainedtopics.RetainedEnslavementTopicManager
import com.selbenor.devicemanager.retainedtopics.RetainedStatusTopicManager
import com.selbenor.devicemanager.utils.DiskSpaceInfoManagerLauncher
import com.selbenor.devicemanager.utils.OnBoardingLauncher
import com.selbenor.devicemanager.utils.ProcessWatcher
import com.selbenor.devicemanager.utils.moveBadFiles
import com.fennevik.common.android.tracking.CrashlyticsTracker
import com.fennevik.common.android.tracking.FirebaseTracker
import com.fennevik.common.android.utils.sslContextForTrustedCertificatesInDirectory
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import com.fennevik.common.utils.TrustEveryoneManagerCompat
import com.fennevik.common.utils.tryOrNull
import com.fennevik.sqoolcommon.status.CommandManager
import com.fennevik.sqoolcommon.tracking.TrackingEvent
import io.reactivex.Single
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val ONBOARDING_ENABLED_SUBJECT = named("OnboardingEnabledSubject")
val UI_REPORTING_ITEMS_SUBJECT = named("UiReportingItemsSubject")
val UI_REPORTING_ITEMS_OBSERVABLE = named("UiReportingItemsObservable")
val PLATFORM_EVENT_SUBJECT = named("PlatformEventSubject")
val PLATFORM_EVENT_OBSERVER = named("PlatformEventObserver")
val PROCESS_EVENT_SUBJECT = named("ProcessEventSubject")
val PROCESS_EVENT_OBSERVER = named("ProcessEventObserver")
val STATUS_EVENT_SUBJECT = named("StatusEventSubject")
val STATUS_EVENT_OBSERVER = named("StatusEventObserver")
val PROJECTION_EVENT_SUBJECT = named("ProjectionEventSubject")
val PROJECTION_EVENT_OBSERVER = named("ProjectionEventObserver")

val VERIFIED_CONNECTION = named("VerifiedConnection")

val STARTER = named("Starter")

val noSignInModule = module { NoSignInModuleDefinition(this) }

val autoStartModule = module(createdAtStart = true) {
    single(STARTER) {
        Single.fromCallable {
            get<ExecutionContext>().moveBadFiles()
            get<FirebaseApp>()
            get<ProcessWatcher>().start()
            get<PayloadGarbageCollector>().start()
            val mUserManager = get<AnnoyUserManager>()
            if (mUserManager.isMainUser()) {
                get<CommandManager>().start()
            }
            get<ScriptsManager>().start()
            if (mUserManager.isUserRestricted()) {
                mUserManager.restrictUserCreation()
            }
            get<OnBoardingLauncher>().start()
            get<DeviceManagerMigrationHelper>()
            get<RetainedStatusTopicManager>().start()
            get<RetainedEnslavementTopicManager>().start()
            get<DiskSpaceInfoManagerLauncher>().start()
            ResetPreferredApplicationsWorker.launchResetPreferredApplicationsWorker(androidContext())
        }

    }
}

val analyticsModule = module {
    single { FirebaseTracker(androidContext()) } bind TrackingEvent.Tracker::class
    single { CrashlyticsTracker(get(), get(), get()) } bind TrackingEvent.Tracker::class
}

// Adds the CA certificates installed by the current Android user to the client.
@Suppress("DEPRECATION")
internal fun OkHttpClient.withUserCertificates(): OkHttpClient = try {
    val userId = Class.forName(UserHandle::class.java.name).getMethod("myUserId").invoke(null) as Int
    val userCerts = Environment
        .getDataDirectory()
        .resolve("misc/user/$userId/cacerts-added")
    newBuilder()
        .sslSocketFactory(
            sslContextForTrustedCertificatesInDirectory(userCerts)
                .socketFactory,
            TrustEveryoneManagerCompat()
        )
        .build()
} catch (e: Exception) {
    val level = Level.SEVERE
    if (Logger.getGlobal().isLoggable(level)) {
        val logData: LogData = Log.getLogData(3)
        tryOrNull { Logger.getLogger(logData.tag) }
            ?.takeIf { it.isLoggable(level) }
            ?.logp(level, logData.className, logData.toString(), "Error while reading user directories ", e)
    }
    this
}
