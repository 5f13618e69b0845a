package com.selbenor.devicemanager.authentication

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import backend.BackEnd
import com.fennevik.common.android.AndroidRuntimeContext
import com.fennevik.common.services.RetrofitFactory
import com.fennevik.testing.dropWorkManager
import com.fennevik.testing.eventually
import com.fennevik.testing.executionContext
import com.fennevik.testing.pupils
import com.fennevik.testing.startWorkManager
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.annoy.data.AndroidSettingsRepositoryImpl
import com.selbenor.devicemanager.annoy.domain.DeviceLockUseCase
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.AuthenticationOptions
import com.selbenor.devicemanager.authentication.models.InvalidCredentialsException
import com.selbenor.devicemanager.authentication.models.UserNotFoundInLDAPException
import com.selbenor.devicemanager.authentication.models.LDAPConfiguration
import com.selbenor.devicemanager.authentication.models.SharedDeviceInfo
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.domain.DetectCaptivePortalUseCase
import com.selbenor.devicemanager.domain.LoadAccessTokenUseCase
import com.selbenor.devicemanager.domain.LoadAccessTokenUseCaseImpl
import com.selbenor.devicemanager.domain.LoginUseCase
import com.selbenor.devicemanager.domain.LogoutCaptivePortalUseCaseImpl
import com.selbenor.devicemanager.domain.LogoutUseCase
import com.selbenor.devicemanager.domain.RefreshTokenUseCase
import com.selbenor.devicemanager.domain.RefreshTokenUseCaseImpl
import com.selbenor.devicemanager.domain.SaveTokenUseCase
import com.selbenor.devicemanager.domain.SaveTokenUseCaseImpl
import com.selbenor.devicemanager.domain.SuspendAppsUntilAuthUseCase
import com.selbenor.devicemanager.facts.JsonDeviceFacts
import com.selbenor.devicemanager.j2v8.library.FactsUploader
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The pupil signs in on the tablet: with a password against the sign-in server's stand-in, also
 * against the school's LDAP directory when one is configured; the token is kept, refreshed before
 * it expires and ended at logout. The classes are built as their Koin definitions build them.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SignInTest {

    private val application = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val backEnd = BackEnd(users = pupils(application.cacheDir))
    private val context = executionContext(application.filesDir)
    private val facts = JsonDeviceFacts(context.filesDirectory.resolve("facts.json"), gson,
        FactsUploader(Observable.never(), Observable.never(), context, AndroidRuntimeContext(application)))
    private val storage = StorageRepositoryImpl(application)
    private val local = AuthenticationLocalRepository(application, gson, facts, storage)
    private val service = RetrofitFactory(GsonConverterFactory.create(gson), OkHttpClient()).getRetrofit(backEnd.url)
        .create(AuthenticationService::class.java)
    private val repository = AuthenticationRepositoryImpl(service, gson)
    private val parser = AuthenticationTokenParser(gson)
    private val shared = SharedDevicesRepository(gson, service, parser, local, context)
    private val preferences = PreferencesRepository(application, gson, scope).also { startWorkManager(application) }
    private val logout = LogoutUseCase(repository, local, shared, parser, application, facts, LogoutCaptivePortalUseCaseImpl(local),
        ReplaySubject.create(), scope)
    private val annoy = AnnoyUserManager(ReplaySubject.create(), application, preferences, gson, Observable.never(),
        BlockedParametersUseCase(application, preferences), DeviceLockUseCase(AndroidSettingsRepositoryImpl(application)), scope)
    private val login = LoginUseCase(repository, local, shared, parser, LDAPAuthenticationUseCase(), DetectCaptivePortalUseCase(local),
        application, annoy, facts, AndroidRuntimeContext(application), logout, scope)
    private var directory: InMemoryDirectoryServer? = null

    init {
        if (FirebaseApp.getApps(application).isEmpty()) FirebaseApp.initializeApp(application)
    }

    @After
    fun tearDown() {
        dropWorkManager()
        stopKoin()
        directory?.shutDown(true)
        backEnd.close()
        scope.cancel()
    }

    private fun configure(ldap: LDAPConfiguration? = null) = runBlocking {
        local.saveAuthentSetting(AuthenticationOptions("school", SharedDeviceInfo(true, false, false, "Lycée", null), null, ldap))
    }

    /** The school's directory on this machine, holding [users]; found by searching before binding. */
    private fun ldap(vararg users: String): LDAPConfiguration {
        val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig("dc=school").apply {
            setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0))
            addAdditionalBindCredentials("cn=reader", "reading")
        })
        server.add("dn: dc=school", "objectClass: top", "objectClass: domain", "dc: school")
        users.forEach { server.add("dn: uid=$it,dc=school", "objectClass: inetOrgPerson", "uid: $it", "cn: $it", "sn: $it", "userPassword: secret") }
        server.startListening()
        directory = server
        return LDAPConfiguration(false, false, "cn=reader", "reading", "dc=school", "(uid=#USER#)", true, "", 3000, 3000,
            "localhost", server.listenPort)
    }

    @Test
    fun aPupilSignsInWithTheirPasswordOnASharedDeviceAndSignsOut() = runBlocking {
        configure()
        assertTrue(login.login("lea", "secret").isSuccess)
        assertEquals("lea", parser.getDecodedJwtTokenParts(local.token.value!!.idToken).preferredUsername)
        assertEquals("lea", storage.loadToken()?.let { parser.getDecodedJwtTokenParts(it.idToken).preferredUsername })
        assertTrue(backEnd.notifications.single().contains("association"))

        val refreshToken = local.token.value!!.refreshToken
        logout.logout()
        assertNull(local.token.value)
        assertTrue(backEnd.notifications.last().contains("dissociation"))
        // The sign-in server ended the session: its refresh token is refused.
        assertTrue(repository.getRefreshToken("school", refreshToken).isFailure)
    }

    @Test
    fun aWrongPasswordIsRefusedAndKeepsNoToken() = runBlocking {
        configure()
        assertTrue(login.login("lea", "wrong").exceptionOrNull() is InvalidCredentialsException)
        assertNull(local.token.value)
    }

    @Test
    fun withADirectoryThePupilSignsInOnlyWhenTheDirectoryKnowsThem() = runBlocking {
        configure(ldap("lea"))
        assertTrue(login.login("lea", "secret").isSuccess)
        logout.logout()

        configure(ldap("tom"))
        assertTrue(login.login("lea", "secret").exceptionOrNull() is UserNotFoundInLDAPException)
        assertNull(local.token.value)
    }

    @Test
    fun onASharedDeviceTheAppsOutsideTheExclusionsStaySuspendedUntilThePupilSignsIn() = runBlocking {
        val apps = listOf("com.example.atlas", "com.example.maths")
        apps.forEach {
            val activity = ComponentName(it, "$it.Main")
            shadowOf(application.packageManager).addActivityIfNotPresent(activity)
            shadowOf(application.packageManager).addIntentFilterForActivity(activity,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        SuspendAppsUntilAuthUseCase(local, annoy, application, scope)
        local.saveAuthentSetting(AuthenticationOptions("school", SharedDeviceInfo(true, true, false, "Lycée", listOf("com.example.maths")), null, null))
        eventually { application.packageManager.isPackageSuspended("com.example.atlas") }
        assertFalse(application.packageManager.isPackageSuspended("com.example.maths"))

        login.login("lea", "secret")
        eventually { !application.packageManager.isPackageSuspended("com.example.atlas") }
    }

    @Test
    fun theTokenIsRefreshedOnDemandAndBroadcastAndARefusedRefreshSignsOut() {
        startKoin {
            modules(module {
                single<SaveTokenUseCase> { SaveTokenUseCaseImpl(local) }
                single<LoadAccessTokenUseCase> { LoadAccessTokenUseCaseImpl(storage) }
                single<RefreshTokenUseCase> { RefreshTokenUseCaseImpl(repository, local) }
                single { logout }
                single { parser }
            })
        }
        configure()
        runBlocking { login.login("lea", "secret") }
        val first = local.token.value!!.accessToken
        Thread.sleep(1100)

        OnDemandRefreshTokenReceiver().onReceive(application, Intent("com.selbenor.devicemanager.ondemandrefreshtoken"))
        eventually { local.token.value?.accessToken.let { it != null && it != first } }
        // The new token is broadcast once kept.
        eventually { shadowOf(application).broadcastIntents.any { it.action == "com.selbenor.devicemanager.refreshtoken" } }

        // The session ends on the server; the next refresh is refused and signs the pupil out.
        runBlocking { repository.logout("school", local.token.value!!.refreshToken) }
        OnDemandRefreshTokenReceiver().onReceive(application, Intent("com.selbenor.devicemanager.ondemandrefreshtoken"))
        eventually { local.token.value == null }
    }
}
