/*
 * Assembles an OnBoardingLauncher from the Android context, the annoy-user manager and four
 * reactive inputs looked up by qualifier: a verified-connection flag, platform events, the
 * QauldronService stream and an onboarding on/off flag. The platform-event and onboarding subjects
 * are hidden before hand-off, so the launcher can only observe them and cannot emit into them.
 */
package com.selbenor.devicemanager.injection

import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.api.QauldronService
import com.selbenor.devicemanager.utils.OnBoardingLauncher
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import kotlin.jvm.functions.Function2
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

object OnBoardingLauncherProvider : Function2<Scope, ParametersHolder, OnBoardingLauncher> {
    override fun invoke(scope: Scope, params: ParametersHolder): OnBoardingLauncher {
        val context = scope.androidContext()
        val annoyUserManager = scope.get<AnnoyUserManager>()
        // Looked up by the VERIFIED_CONNECTION qualifier, not by type alone.
        val connectionObservable = scope.get<Observable<Boolean>>(qualifier = VERIFIED_CONNECTION)
        val platformEventSubject =
            scope.get<PublishSubject<PlatformEvent>>(qualifier = PLATFORM_EVENT_SUBJECT)
                .hide()
        // Qualified by the QauldronService type itself, so the registration must use the same
        // TypeQualifier.
        val qauldronServiceObservable =
            scope.get<Observable<QauldronService>>(qualifier = TypeQualifier(QauldronService::class))
        val onboardingEnabledObservable =
            scope.get<Subject<Boolean>>(qualifier = ONBOARDING_ENABLED_SUBJECT).hide()
        // Arguments are positional, so their order must match the OnBoardingLauncher constructor.
        return OnBoardingLauncher(
            context,
            annoyUserManager,
            connectionObservable,
            platformEventSubject,
            qauldronServiceObservable,
            onboardingEnabledObservable
        )
    }
}
