/*
 * Signs a pupil in and out through the started app's own authentication classes, each taken from
 * its Koin graph; the back end answers the password and token requests. When a directory is
 * configured, an in-memory UnboundID LDAP server built by ldap() must also know the login. Each
 * test first saves authentication options, through configure or directly, because login reads them
 * from the local repository. The tests then check the token where the app keeps it in memory
 * (local.token), in storage, and in the notifications the back end received. tearDown shuts the
 * directory down, closes the back end and stops the app.
 */
package com.selbenor.devicemanager.authentication

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.fennevik.testing.eventually
import com.fennevik.testing.startRequestedService
import com.fennevik.testing.startedAppBackEnd
import com.fennevik.testing.stopStartedApp
import com.selbenor.devicemanager.application.DeviceManagerApplication
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.AuthenticationOptions
import com.selbenor.devicemanager.authentication.models.InvalidCredentialsException
import com.selbenor.devicemanager.authentication.models.UserNotFoundInLDAPException
import com.selbenor.devicemanager.authentication.models.LDAPConfiguration
import com.selbenor.devicemanager.authentication.models.SharedDeviceInfo
import com.selbenor.devicemanager.domain.LoginUseCase
import com.selbenor.devicemanager.domain.LogoutUseCase
import com.selbenor.devicemanager.domain.SuspendAppsUntilAuthUseCase
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The pupil signs in on the tablet: with a password against the sign-in server's stand-in, also
 * against the school's LDAP directory when one is configured; the token is kept, refreshed before
 * it expires and ended at logout. The classes are the started app's, from its Koin graph.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = DeviceManagerApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SignInTest {

    private val application = RuntimeEnvironment.getApplication()
    private val backEnd = startedAppBackEnd(application)
    /**
     * The fields below are resolved from the graph the application started before this instance
     * was built.
     */
    private val koin = GlobalContext.get()
    private val local = koin.get<AuthenticationLocalRepository>()
    private val storage = koin.get<StorageRepository>()
    private val repository = koin.get<AuthenticationRepository>()
    private val parser = koin.get<AuthenticationTokenParser>()
    private val logout = koin.get<LogoutUseCase>()
    private val login = koin.get<LoginUseCase>()
    /**
     * Holds the directory most recently built by ldap(), for tearDown.
     */
    private var directory: InMemoryDirectoryServer? = null

    @After
    fun tearDown() {
        directory?.shutDown(true)
        backEnd.close()
        stopStartedApp()
    }

    /**
     * Each call saves the same shared-device options for realm "school"; only the directory
     * changes, and null means the password is checked by the back end alone.
     */
    private fun configure(ldap: LDAPConfiguration? = null) = runBlocking {
        local.saveAuthentSetting(AuthenticationOptions("school", SharedDeviceInfo(true, false, false, "Lycée", null), null, ldap))
    }

    /** The school's directory on this machine, holding [users]; found by searching before binding. */
    private fun ldap(vararg users: String): LDAPConfiguration {
        // Port 0 has the listener pick a free port, read back below as listenPort; the extra bind
        // credentials are the reader account the app searches with.
        val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig("dc=school").apply {
            setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0))
            addAdditionalBindCredentials("cn=reader", "reading")
        })
        // The base entry must exist before users can be added under it.
        server.add("dn: dc=school", "objectClass: top", "objectClass: domain", "dc: school")
        // Every user gets the same password, "secret", which the tests sign in with.
        users.forEach { server.add("dn: uid=$it,dc=school", "objectClass: inetOrgPerson", "uid: $it", "cn: $it", "sn: $it", "userPassword: secret") }
        server.startListening()
        directory = server
        // The filter finds an entry by uid, with #USER# taking the login; the port is the one the
        // listener actually got.
        return LDAPConfiguration(false, false, "cn=reader", "reading", "dc=school", "(uid=#USER#)", true, "", 3000, 3000,
            "localhost", server.listenPort)
    }

    @Test
    fun aPupilSignsInWithTheirPasswordOnASharedDeviceAndSignsOut() = runBlocking {
        configure()
        // The id token is a JWT whose preferred username carries the login.
        assertTrue(login.login("lea", "secret").isSuccess)
        assertEquals("lea", parser.getDecodedJwtTokenParts(local.token.value!!.idToken).preferredUsername)
        // The stored token must carry the same login as the one kept in memory.
        assertEquals("lea", storage.loadToken()?.let { parser.getDecodedJwtTokenParts(it.idToken).preferredUsername })
        // single() also checks that exactly one notification was sent by the time login returned.
        assertTrue(backEnd.notifications.single().contains("association"))

        // Read before logout, which clears the kept token.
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
        // A refused password is a failed Result holding InvalidCredentialsException, not a thrown
        // exception.
        assertTrue(login.login("lea", "wrong").exceptionOrNull() is InvalidCredentialsException)
        assertNull(local.token.value)
    }

    @Test
    fun withADirectoryThePupilSignsInOnlyWhenTheDirectoryKnowsThem() = runBlocking {
        configure(ldap("lea"))
        // The directory knows the login, so the search and then the bind with the pupil's password
        // succeed.
        assertTrue(login.login("lea", "secret").isSuccess)
        logout.logout()

        // The new directory holds only another user, so login fails even though the back end would
        // accept the password.
        configure(ldap("tom"))
        assertTrue(login.login("lea", "secret").exceptionOrNull() is UserNotFoundInLDAPException)
        assertNull(local.token.value)

        // A login with parentheses is looked up as written.
        val school = ldap("tom", "lea (2)")
        // The LDAP use case is called directly with the configuration; parentheses are special in
        // an LDAP filter, so the login must still match its own entry.
        assertTrue(login.ldapAuthenticationUseCase.login(school, "lea (2)", "secret").isSuccess)
    }

    @Test
    fun aTokenIsExpiredOnceItsExpiryHasPassedWhereverItsExpiryClaimStands() {
        // Only the middle part is real: the claims, base64url-encoded without padding; the first
        // and last parts are fixed so that only the claims decide.
        fun token(claims: String) = "e30." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".c2ln"
        // A minute from now, in epoch seconds as the exp claim uses.
        val later = java.time.Instant.now().epochSecond + 60
        assertFalse(parser.isTokenExpired(token("""{"iat":1,"exp":$later}""")))
        // An exp of 1 second after the epoch has long passed.
        assertTrue(parser.isTokenExpired(token("""{"iat":1,"exp":1}""")))
    }

    @Test
    fun onASharedDeviceTheAppsOutsideTheExclusionsStaySuspendedUntilThePupilSignsIn() = runBlocking {
        val apps = listOf("com.example.atlas", "com.example.maths")
        // Each app gets a launcher activity, so both count as launchable.
        apps.forEach {
            val activity = ComponentName(it, "$it.Main")
            shadowOf(application.packageManager).addActivityIfNotPresent(activity)
            shadowOf(application.packageManager).addIntentFilterForActivity(activity,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Resolving the use case creates it; the test relies on it being alive when the options
        // are saved next.
        koin.get<SuspendAppsUntilAuthUseCase>()
        // The options' exclusion list names only the maths app.
        local.saveAuthentSetting(AuthenticationOptions("school", SharedDeviceInfo(true, true, false, "Lycée", listOf("com.example.maths")), null, null))
        eventually { application.packageManager.isPackageSuspended("com.example.atlas") }
        // The excluded app was never suspended.
        assertFalse(application.packageManager.isPackageSuspended("com.example.maths"))

        // Once the pupil signs in, the suspension is lifted.
        login.login("lea", "secret")
        eventually { !application.packageManager.isPackageSuspended("com.example.atlas") }
    }

    @Test
    fun theTokenIsRefreshedOnDemandAndBroadcastAndARefusedRefreshSignsOut() {
        // Started so the app registers the receiver for the on-demand refresh broadcast.
        startRequestedService(application)
        configure()
        runBlocking { login.login("lea", "secret") }
        val first = local.token.value!!.accessToken
        // Token times are in whole seconds, so waiting past one second keeps the refreshed access
        // token from matching the first.
        Thread.sleep(1100)

        application.sendBroadcast(Intent("com.selbenor.devicemanager.ondemandrefreshtoken"))
        // The refresh is asynchronous; the test waits for a different access token.
        eventually { local.token.value?.accessToken.let { it != null && it != first } }
        // The new token is broadcast once kept.
        eventually { shadowOf(application).broadcastIntents.any { it.action == "com.selbenor.devicemanager.refreshtoken" } }

        // The session ends on the server; the next refresh is refused and signs the pupil out.
        runBlocking { repository.logout("school", local.token.value!!.refreshToken) }
        // The session was ended just above, so this refresh is refused and the app signs the pupil
        // out.
        application.sendBroadcast(Intent("com.selbenor.devicemanager.ondemandrefreshtoken"))
        eventually { local.token.value == null }
    }

    @Test
    fun theTokenIsRefreshedBeforeItExpiresAndAnExpiredRefreshTokenSignsOut() {
        startRequestedService(application)
        // The check waits for a validated network.
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        // The app's active network is given the validated capability.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        configure()
        // The check comes at three quarters of the token's life: 3 s.
        backEnd.tokenLifetime = 4
        runBlocking { login.login("lea", "secret") }
        val first = local.token.value!!.accessToken
        // WorkManager waits for the delay on the main looper too, whose clock the test moves.
        eventually { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); local.token.value?.accessToken.let { it != null && it != first } }

        // The server would still refresh it; the app sees it expired and signs out.
        backEnd.refreshLifetime = 1
        // A new sign-in gives a token pair with the 1 s refresh lifetime: when the check comes at
        // 3 s, the refresh token expired 2 s earlier.
        runBlocking { login.login("lea", "secret") }
        eventually { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); local.token.value == null }
    }
}
