/*
 * Authenticates a user against an LDAP directory through the UnboundID SDK, and separately checks
 * whether the directory's port answers at all. login first opens a connection through
 * buildLDAPConnection, which can use an SSL socket or upgrade a plain one with StartTLS. It then
 * gets the bind DN either from searchUserBeforeLogin or by filling the login into a DN template,
 * and binds with the user's password. Errors from every step reach the caller as a failed Result
 * instead of being thrown. isLdapReachable only opens and closes a TCP socket and sends no LDAP
 * traffic.
 */
package com.selbenor.devicemanager.authentication

import android.util.Log
import com.selbenor.devicemanager.authentication.models.LDAPConfiguration
import com.selbenor.devicemanager.authentication.models.LDAPServerUnreachableException
import com.selbenor.devicemanager.authentication.models.UserNotFoundInLDAPException
import com.unboundid.ldap.sdk.Filter
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.LDAPConnectionOptions
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.LDAPResult
import com.unboundid.ldap.sdk.ResultCode
import com.unboundid.ldap.sdk.SearchRequest
import com.unboundid.ldap.sdk.SearchScope
import com.unboundid.ldap.sdk.SimpleBindRequest
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest
import com.unboundid.util.ssl.SSLUtil
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import javax.net.SocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LDAPAuthenticationUseCase() {
    companion object {
        private const val TAG = "LDAPAuthentication"
    }

    /**
     * Succeeds only when the final bind succeeds; exceptions from connecting, StartTLS, search or
     * bind are captured by runCatching and mapCatching into the returned failure.
     */
    suspend fun login(ldapConfiguration: LDAPConfiguration, login: String, password: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            buildLDAPConnection(ldapConfiguration).mapCatching { ldapConnection ->
                val loginDN = if (ldapConfiguration.searchBeforeLogin) {
                    searchUserBeforeLogin(ldapConnection, ldapConfiguration, login)
                } else {
                    // Without a search the DN comes straight from the template, e.g. bindDN
                    // uid=#USER#,ou=people with login jdoe gives uid=jdoe,ou=people.
                    ldapConfiguration.bindDN.replace("#USER#", login)
                }
                Log.e(TAG, "bind with loginDN: $loginDN and password")
                try {
                    // UnboundID's bind throws LDAPException when the server rejects the
                    // credentials, so a wrong password lands in the catch below.
                    ldapConnection.bind(loginDN, password)
                }catch (e: Exception){
                    Log.e(TAG, "error traceError(e) : ${e.message}")
                    ldapConnection.close() // clean connection
                    throw e
                }
                // No session is kept after a successful bind; the closed connection is discarded
                // and the Result carries Unit.
                ldapConnection.close() // clean connection
            }
        }
    }

    /**
     * Probes the configured host and port with a plain TCP connect that gives up after 3000 ms.
     */
    suspend fun isLdapReachable(ldapConfiguration: LDAPConfiguration): Result<Unit> {
        val reachabilityResult = withContext(Dispatchers.IO) {
            runCatching {
                val testSocket = Socket()
                val socketAddress =
                    InetSocketAddress(ldapConfiguration.ldapHost, ldapConfiguration.ldapPort)
                testSocket.connect(socketAddress, 3000)
                testSocket.close()
            }
        }
        if (reachabilityResult.isFailure) {
            val exception = reachabilityResult.exceptionOrNull()!!
            // Cancellation is rethrown so the coroutine stops instead of the cancel being reported
            // as an unreachable server.
            if (exception is CancellationException) {
                // don't catch cancellation exception
                throw exception
            }
            Log.i(TAG, "LDAP is unreachable, are we in school ? ${exception.message}")
            // Any other failure, such as a timeout or unknown host, is wrapped so callers can tell
            // an unreachable server from a rejected login.
            return Result.failure(LDAPServerUnreachableException(exception))
        }
        return reachabilityResult
    }

    private fun buildLDAPConnection(ldapConfiguration: LDAPConfiguration): Result<LDAPConnection> {
        return runCatching {
            // A null factory leaves LDAPConnection on its default plain sockets.
            val socketFactory: SocketFactory? = if (ldapConfiguration.useSSL) {
                val sslUtil = SSLUtil()
                sslUtil.createSSLSocketFactory()
            } else {
                null
            }

            val connectionOptions = LDAPConnectionOptions()
            connectionOptions.setAutoReconnect(true)
            // Connect timeout comes from configuration in milliseconds; referrals are not followed
            // and responses are capped at 1024 * 1024 = 1048576 bytes.
            connectionOptions.connectTimeoutMillis = ldapConfiguration.timeoutConnect
            connectionOptions.setFollowReferrals(false)
            connectionOptions.maxMessageSize = 1024 * 1024

            Log.e(TAG, "StartLDAPConnection with, socketFactory : $socketFactory" +
                    "+ options : $connectionOptions" +
                    " + ldapHost : ${ldapConfiguration.ldapHost}" +
                    "+ ldapPort : ${ldapConfiguration.ldapPort}")

            // This constructor connects immediately, so an unreachable host throws here and
            // runCatching turns it into a failed Result.
            val ldapConnection = LDAPConnection(
                socketFactory,
                connectionOptions,
                ldapConfiguration.ldapHost,
                ldapConfiguration.ldapPort
            )

            if (ldapConfiguration.useStartTLS) {
                useStartTLS(ldapConnection)
            }

            ldapConnection
        }
    }

    /**
     * Sends the StartTLS extended operation and treats any result code other than SUCCESS as an
     * exception; on every error the connection is closed before rethrowing, so the caller gets no
     * open connection back.
     */
    private fun useStartTLS(ldapConnection: LDAPConnection){
        val sslUtil = SSLUtil()

        try {
            val startTLSExtendedRequest = StartTLSExtendedRequest(sslUtil.createSSLContext())
            val extendedResult = ldapConnection.processExtendedOperation(startTLSExtendedRequest)
            if (extendedResult?.resultCode != ResultCode.SUCCESS) {
                throw LDAPException(extendedResult as LDAPResult)
            }
        }catch (e: LDAPException){
            Log.e(TAG, "LDAPException : ${e.message}")
            ldapConnection.close() // clean connection
            throw e
        } catch (e: Exception){
            Log.e(TAG, "processExtendedOperation : ${e.message}")
            ldapConnection.close() // clean connection
            throw e
        }
    }

    /**
     * Binds with the search account, or anonymously when none is configured, then returns the DN
     * of the first entry matched by searchQuery under searchBaseDN.
     */
    private fun searchUserBeforeLogin(ldapConnection: LDAPConnection, ldapConfiguration: LDAPConfiguration, userName: String): String{
        val searchDNUser = ldapConfiguration.searchDNUser
        val searchPass = ldapConfiguration.searchPass
        Log.e(TAG, "searchDNUser : $searchDNUser")
        if (searchDNUser.isNotEmpty()) {
            ldapConnection.bind(searchDNUser, searchPass)
        }else{
            ldapConnection.bind(SimpleBindRequest())
        }
        // search query
        val searchQuery = ldapConfiguration.searchQuery.replace("#USER#", Filter.encodeValue(userName))
        Log.e(TAG, "searchQuery : $searchQuery")
        val searchRequest = SearchRequest(
            ldapConfiguration.searchBaseDN,
            SearchScope.SUB,
            searchQuery
        )
        Log.e(TAG, "searchRequest : $searchRequest")
        val searchResult = ldapConnection.search(searchRequest)
        Log.e(TAG, "Processes the provided search request : $searchResult")
        // When several entries match, only the first returned is used; when none match, the
        // connection is closed and the exception surfaces through login's mapCatching.
        return searchResult.searchEntries.firstOrNull()?.dn ?: run {
            ldapConnection.close() // clean connection
            throw UserNotFoundInLDAPException("user: $userName not found in ${ldapConfiguration.searchBaseDN}")
        }
    }
}
