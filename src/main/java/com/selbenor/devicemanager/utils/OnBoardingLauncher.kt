/*
 * Merges five inputs (network connection, screen on/off, whether the Selbenor package is
 * installed, the latest QauldronService and an onboarding-enabled flag) into one stream. Each
 * combination that passes OnboardConditions.isOk() triggers an isOnboarded query on the io
 * scheduler. The answer is handled on the main thread: the Selbenor launch activity may be brought
 * forward, then the installed apps are suspended or unsuspended through AnnoyUserManager. Nothing
 * runs until start is called, and only one subscription is held at a time. A marker file in
 * filesDir decides whether a device that is not onboarded gets its apps suspended.
 */
package com.selbenor.devicemanager.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.api.QauldronService
import com.selbenor.devicemanager.model.PlatformEvent
import com.fennevik.common.log.Log
import com.fennevik.common.utils.exponentialBackoff
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Watches five inputs and, while all of them allow it, asks the service whether the device is
 * onboarded. If it is not, it brings the Selbenor app forward and suspends or unsuspends apps to
 * match.
 */
class OnBoardingLauncher (private val context: Context, private val annoyUserManager: AnnoyUserManager, private val connectionObservable: Observable<Boolean>, platformEventsObservable: Observable<PlatformEvent>, private val qauldronServiceObservable: Observable<QauldronService>, private val onboardingEnabledObservable: Observable<Boolean>) {
    companion object {
        private val LOG = Logger.getLogger(OnBoardingLauncher::class.java.name)

        const val SELBENOR_PACKAGE_NAME = "com.fennevik.sqool.selbenor"
        const val SELBENOR_PACKAGE_PREFIX = "com.selbenor"
        /**
         * Only the existence of this file in filesDir matters, and it is checked again on every
         * result.
         */
        const val LOCK_APPS_NON_ONBOARDED_FILE = ".lockappsnononboarded"
        /**
         * These packages carry FLAG_SYSTEM, so the non-system rule in checkSuspendApp would skip
         * them; this list adds them to the suspend set by name.
         */
        val SYSTEM_APP_TO_SUSPEND = arrayOf(
                "com.android.chrome",

                "com.android.contacts",
                "com.android.vending",
                "com.google.android.apps.docs",
                "com.google.android.apps.googleassistant",
                "com.google.android.apps.maps",
                "com.google.android.apps.nbu.files",
                "com.google.android.apps.photos",
                "com.google.android.apps.tachyon",
                "com.google.android.apps.youtube.music",
                "com.google.android.calendar",
                "com.google.android.gm",
                "com.google.android.googlequicksearchbox",
                "com.google.android.keep",
                "com.google.android.music",
                "com.google.android.videos",
                "com.google.android.youtube"
        )
    }

    /**
     * Holds the single live subscription made by start, or null when stopped.
     */
    private var disposable: Disposable? = null

    private val screenOnObservable: Observable<Boolean>
    private val applicationPresenceObservable: Observable<Boolean>

    init {
        // startWith is given isScreenOn evaluated once here, so each subscription is seeded with
        // the screen state from construction time. The seed lets combineLatest emit without
        // waiting for a screen event.
        screenOnObservable = platformEventsObservable
                .filter { evt -> evt.type == PlatformEvent.Type.SCREEN_ON || evt.type == PlatformEvent.Type.SCREEN_OFF }
                .map { evt -> evt.type == PlatformEvent.Type.SCREEN_ON }
                .startWith(isScreenOn(context))

        // Seeded with the current install state. A removal maps to false, while an add or change
        // of the Selbenor package maps to true.
        applicationPresenceObservable = platformEventsObservable
                .filter { evt -> evt.type == PlatformEvent.Type.APPLICATION_ADD || evt.type == PlatformEvent.Type.APPLICATION_REMOVE || evt.type == PlatformEvent.Type.APPLICATION_CHANGE }
                .filter { evt -> evt.intent!!.dataString == "package:$SELBENOR_PACKAGE_NAME" }
                .map { evt -> evt.type != PlatformEvent.Type.APPLICATION_REMOVE }
                .startWith(isPackageInstalled(context, SELBENOR_PACKAGE_NAME))
    }

    private fun isLockAppNonOnboarded() : Boolean {
        return (context.filesDir.resolve(LOCK_APPS_NON_ONBOARDED_FILE).exists())
    }

    /**
     * Does nothing when no subscription exists, so it may be called repeatedly.
     */
    fun stop() {
        if (disposable != null) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(), "Stopping...")
            }

            disposable?.dispose()
            disposable = null
        }
    }

    fun start() {
        // Disposing first keeps a second start from leaving two subscriptions that both launch and
        // suspend.
        stop()

        if (LOG.isLoggable(Level.FINE)) {
            LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(), "Starting...")
        }

        // combineLatest waits until every one of the five sources has emitted once, then re-emits
        // on each change of any of them. A source that never emits, such as a missing service,
        // blocks the whole chain.
        val o = Observable
                .combineLatest(connectionObservable, screenOnObservable, applicationPresenceObservable, qauldronServiceObservable, onboardingEnabledObservable, Function5<Boolean, Boolean, Boolean, QauldronService, Boolean, OnboardConditions> { connected, screenOn, applicationPresent, qauldronService, onboardingEnabled ->
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(), "==> connected: $connected, screen: $screenOn, application: $applicationPresent, service: $qauldronService, enabled: $onboardingEnabled")
                    }

                    OnboardConditions(connected, screenOn,applicationPresent, qauldronService, onboardingEnabled)
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it.isOk() }
                .flatMap {
                    it.qauldronService
                            .isOnboarded()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .toObservable()
                }
                .map { it.ok }
                .doOnError {ex ->
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.logp(Level.SEVERE, Log.getLogData(3).className, Log.getLogData(3).toString(), "Error while fetching", ex)
                    }
                }
                .doFinally {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(), "Finalizing...")
                    }
                }
                .exponentialBackoff(5, TimeUnit.SECONDS, 4)

        // Only an onNext handler is given; an error that the backoff passes on goes to RxJava's
        // global error handler.
        disposable = o.subscribe { result ->
                val app = context.getCurrentApplication()

                if (LOG.isLoggable(Level.FINE)) {
                    LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(), "Result of qauldron: $result. Current application: ${app?.applicationId}")
                }

                // Launch only when not onboarded and Selbenor is not already current. A null
                // current app counts as not current.
                if (!result && app?.applicationId != SELBENOR_PACKAGE_NAME) {
                    launchSelbenor()
                }

                // Runs for every result, so an onboarded answer also clears earlier suspensions.
                checkSuspendApp(result)
        }
    }

    /**
     * Makes one pass over the installed apps to build two lists, then acts on at most one of them.
     * Suspending wins when locking applies; otherwise currently suspended apps are released.
     */
    private fun checkSuspendApp(onboarded: Boolean) {
        val packagesToSuspend: ArrayList<String> = arrayListOf()
        val packagesToUnsuspend: ArrayList<String> = arrayListOf()

        for (info in context.packageManager.getInstalledApplications(0)) {
            // Non-system apps are suspended except Selbenor, the VPN and anything under the Selbenor
            // prefix. Listed system apps are suspended as well.
            if ((info.flags and (ApplicationInfo.FLAG_SYSTEM)) == 0 && info.packageName != SELBENOR_PACKAGE_NAME && info.packageName != "com.fennevik.vpn" && !info.packageName.startsWith(SELBENOR_PACKAGE_PREFIX)) {
                packagesToSuspend.add(info.packageName)
            }
            else if (SYSTEM_APP_TO_SUSPEND.contains(info.packageName)) {
                packagesToSuspend.add(info.packageName)
            }

            // Checked independently of the rules above, so any suspended package is listed,
            // including one also added to the suspend list.
            if ((info.flags and (ApplicationInfo.FLAG_SUSPENDED)) != 0) {
                packagesToUnsuspend.add(info.packageName)
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.logp(Level.FINE, Log.getLogData(3).className, Log.getLogData(3).toString(), "Locked for Non onboarded ${isLockAppNonOnboarded()}")
        }

        // Example: with the marker file present and onboarded false, the suspend list is applied.
        // With onboarded true, or with no marker file, every package found suspended is
        // unsuspended, whoever suspended it.
        if (isLockAppNonOnboarded() && !onboarded) {
            annoyUserManager.applicationSuspend(packagesToSuspend, context.getString(R.string.suspend_app_non_onborded_short_message), context.getString(R.string.suspend_app_non_onborded_long_message))
        }
        else if (packagesToUnsuspend.size > 0) {
            annoyUserManager.applicationUnSuspend(packagesToUnsuspend)
        }
    }

    /**
     * Any exception from starting the activity is logged and swallowed, so the subscriber still
     * goes on to checkSuspendApp.
     */
    private fun launchSelbenor() {
        try {
            context.startActivity(context.packageManager.getLaunchIntentForPackage(SELBENOR_PACKAGE_NAME))
        } catch (ex:Exception) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.logp(Level.SEVERE, Log.getLogData(3).className, Log.getLogData(3).toString(), ex.localizedMessage ?: "")
            }
        }
    }
}
