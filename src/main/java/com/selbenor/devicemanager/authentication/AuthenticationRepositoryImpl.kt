/*
 * Runs the authentication service's password login, logout and token refresh calls on the IO
 * dispatcher and returns each outcome as a Result instead of throwing. Failures other than
 * cancellation go through mapRetrofitExceptions. Only the login passes parseError to get more
 * specific exceptions. All three calls send the same client id.
 */
package com.selbenor.devicemanager.authentication

import com.google.gson.Gson
import com.selbenor.devicemanager.authentication.models.AccountNotFullySetupException
import com.selbenor.devicemanager.authentication.models.InvalidCredentialsException
import com.selbenor.devicemanager.authentication.models.VerboseHttpException
import com.selbenor.devicemanager.utils.mapRetrofitExceptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class AuthenticationRepositoryImpl(
  private val authenticationService: AuthenticationService,
  private val gson: Gson
) : AuthenticationRepository {

  /**
   * Reads the error body as a HandleableError and chooses the exception only when both error and
   * errorDescription match exactly. For example, "invalid_grant" with "Invalid user credentials"
   * gives InvalidCredentialsException, and any other pair gives VerboseHttpException.
   */
  internal fun parseError(httpError: HttpException): Exception {
    val error = try {
      gson.fromJson(httpError.response()?.errorBody()?.string(), HandleableError::class.java)!!
    } catch (ex: Exception) {
      // If the body is missing or cannot be parsed, the original HttpException is returned
      // unchanged. A missing body makes fromJson return null, which trips the !!.
      return httpError
    }

    return when {
      error.errorDescription == "Account is not fully set up" && error.error == "invalid_grant" ->
        AccountNotFullySetupException(httpError)
      error.error == "invalid_grant" && error.errorDescription == "Invalid user credentials" -> InvalidCredentialsException(httpError)
      else -> VerboseHttpException(httpError)
    }
  }

  override suspend fun loginWithPasswordGrant(
    realm: String,
    username: String,
    password: String
  ): Result<AccessToken> =
    withContext(Dispatchers.IO) {
      // Cancellation is rethrown before mapping so the coroutine still stops instead of ending as
      // a failed Result.
      runCatching {
        authenticationService.getAccessToken(
          realm = realm,
          clientId = CLIENT_ID,
          grantType = "password",
          clientSecret = "CLIENT_SECRET_PLACEHOLDER",
          scope = "openid",
          email = username,
          password = password
        )
      }.onFailure { if (it is CancellationException) throw it }
        .mapRetrofitExceptions(::parseError)
    }

  override suspend fun logout(realm: String, refreshToken: String): Result<Unit> =
    withContext(Dispatchers.IO) {
      runCatching {
        authenticationService.logout(
          realm = realm,
          clientId = CLIENT_ID,
          clientSecret = "CLIENT_SECRET_PLACEHOLDER",
          refreshToken = refreshToken
        ).apply {
          // The logout call yields a Response, so a non-success status is turned into an
          // HttpException here to make it a failure.
          if (!isSuccessful) {
            throw HttpException(this)
          }
        }
        Unit
      }.onFailure { if (it is CancellationException) throw it }
        .mapRetrofitExceptions()
    }

  override suspend fun getRefreshToken(realm: String, refreshToken: String): Result<AccessToken> =
    withContext(Dispatchers.IO) {
      runCatching {
        authenticationService.getRefreshToken(
          realm = realm,
          clientId = CLIENT_ID,
          clientSecret = "CLIENT_SECRET_PLACEHOLDER",
          refreshToken = refreshToken,
          grantType = "refresh_token"
        )
      }.onFailure { if (it is CancellationException) throw it }
        .mapRetrofitExceptions()
    }

  companion object {
    private const val CLIENT_ID = "android-cloud-backend"
  }
}
