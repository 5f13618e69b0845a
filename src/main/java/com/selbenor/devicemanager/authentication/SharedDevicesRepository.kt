/*
 * Reports a device's association with, or dissociation from, a user by posting an
 * insert_shared_device_notification GraphQL mutation. The two public report methods and
 * insertSharedDeviceNotification all feed one private sender. It builds the mutation text, posts
 * it with a bearer token, logs the raw reply and passes it to a parser that either returns or
 * throws. runCatching turns a thrown error into a failed Result. insertSharedDeviceNotification
 * first checks the locally stored realm and shared-device flag, reads uai and username from the
 * decoded ID token, and reduces the outcome to a Boolean, reporting failures except one
 * expired-token case.
 */
package com.selbenor.devicemanager.authentication

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.AssociationExceptionError
import com.selbenor.devicemanager.authentication.models.InvalidTokenException
import com.selbenor.devicemanager.utils.mapRetrofitExceptions
import com.fennevik.common.android.exception.CrashlyticsLogger
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import org.json.JSONObject

class SharedDevicesRepository(
    private val gson: Gson,
    private val retrofit: AuthenticationService,
    private val authenticationTokenParser: AuthenticationTokenParser,
    private val authenticationLocalRepository: AuthenticationLocalRepository,
    private val executionContext: ExecutionContext,
) {
    companion object {
        private val LOG = Logger.getLogger(SharedDevicesRepository::class.java.name)
    }

    /**
     * Gson maps the JSON key insert_shared_device_notification onto insertSharedNotification. The
     * fields are nullable so the parser can walk the reply with safe calls when a key is absent.
     */
    data class Data(
        @SerializedName("insert_shared_device_notification")
        val insertSharedNotification: SharedNotificationInsertion?,
    )

    /**
     * A reply carries data when the insert ran and an errors list otherwise. The parser reads only
     * the first element of each list.
     */
    data class Response(
        val data: Data?,
        val errors: List<ResponseError>?,
    )

    /**
     * The JSON key "extensions" is mapped onto the singular property name.
     */
    data class ResponseError(
        val message: String?,
        @SerializedName("extensions")
        val extension: ErrorExtension?,
    )

    data class ErrorExtension(
        val path: String?,
        val code: String?,
    )

    data class SharedNotificationInsertion(
        val returning: List<Result>?,
    )

    data class Result(
        val result: String?,
    )

    /**
     * The connected flag selects event_type: true sends "association" and false sends
     * "dissociation". The user_id is built as realm/username, so realm "r" and username "u" give
     * "r/u".
     */
    private suspend fun doInsertSharedDeviceNotification(
        uai: String,
        username: String,
        realm: String?,
        deviceSerial: String,
        accessToken: String,
        connected: Boolean,
    ): kotlin.Result<Unit> {
        /**
         * All arguments are interpolated straight into the mutation text inside quotes.
         */
        val mutationPayload =
            "mutation insertSharedDeviceNotification {insert_shared_device_notification(objects: {serial_device: \"$deviceSerial\",user_id: \"$realm/$username\",uai: \"$uai\",event_type: \"${if (connected) "association" else "dissociation"}\"}) {returning { result }}}"

        /**
         * The mutation is sent as the "query" field of a JSON object, as in {"query":"mutation
         * ..."}.
         */
        val requestBody = JSONObject().apply { put("query", mutationPayload) }.toString()

        return runCatching {
            val response = retrofit.insertSharedDeviceNotification(requestBody, "Bearer $accessToken")
            val rawResponse = response.body().toString()
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData: LogData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "response : $rawResponse", null as Throwable?)
            }
            // The parser returns Unit on success or throws, and runCatching records a throw as a
            // failed Result.
            parseGraphqlResponse(rawResponse)
        }.onFailure { throwable ->
            // Cancellation must reach the coroutine machinery
            if (throwable is CancellationException) {
                throw throwable
            }
        }.mapRetrofitExceptions()
    }

    /**
     * Only the first returning entry and the first error are examined. A result of "ok" in any
     * letter case succeeds. Any other non-null result, such as "FAILED", throws
     * AssociationExceptionError. With no result, an error code containing "jwt" throws
     * InvalidTokenException. Otherwise the message is "code - message", which gives "null - null"
     * when both are missing.
     */
    private fun parseGraphqlResponse(json: String) {
        val responseBody = gson.fromJson(json, Response::class.java)
        val returnedResult = responseBody.data?.insertSharedNotification?.returning?.get(0)?.result
        when {
            // The nullable equals returns false for a null result, so a missing result falls into
            // the error branch.
            returnedResult.equals("OK", ignoreCase = true) -> return
            else -> {
                // The raw reply is logged to Crashlytics before any exception is chosen.
                FirebaseCrashlytics.getInstance().log(json)
                // Parse GraphQL errors
                val errorCode = responseBody.errors?.get(0)?.extension?.code
                val errorMessage = responseBody.errors?.get(0)?.message
                when {
                    returnedResult != null -> throw AssociationExceptionError("shared_device_notification#result: $returnedResult")
                    errorCode != null && errorCode.contains("jwt") -> throw InvalidTokenException(
                        rawCode = errorCode,
                        rawMessage = errorMessage,
                    )
                    else -> throw AssociationExceptionError("$errorCode - $errorMessage")
                }
            }
        }
    }

    /**
     * Calls GraphQl API to report device _association_ to user
     */
    suspend fun associateDeviceToUser(
        uai: String,
        username: String,
        realm: String,
        deviceSerial: String,
        accessToken: String,
    ): kotlin.Result<Unit> = doInsertSharedDeviceNotification(uai, username, realm, deviceSerial, accessToken, connected = true)

    /**
     * Calls GraphQl API to report device _dissociation_ from user
     */
    suspend fun dissociateDeviceFromUser(
        uai: String,
        username: String,
        realm: String,
        deviceSerial: String,
        accessToken: String,
    ): kotlin.Result<Unit> = doInsertSharedDeviceNotification(uai, username, realm, deviceSerial, accessToken, connected = false)

    /**
     * Returns false when no realm is stored. Returns true without a network call on devices that
     * are not shared. Otherwise returns whether the notification insert succeeded.
     */
    suspend fun insertSharedDeviceNotification(
        token: AccessToken,
        connected: Boolean,
    ): Boolean {
        val realm = authenticationLocalRepository.getRealm()

        when {
            realm.isNullOrEmpty() -> return false
            !authenticationLocalRepository.isSharedDevice() -> return true
        }

        // A decoding failure returns false and reports a new generic exception, not the one that
        // was caught.
        val jwtTokenParts =
            try {
                authenticationTokenParser.getDecodedJwtTokenParts(token.idToken)
            } catch (exception: Exception) {
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error decoding JWT token", null as Throwable?)
                }
                CrashlyticsLogger().logException(Exception("Error decoding JWT token"))
                return false
            }

        val jwtTokenClaims = jwtTokenParts.claims
        val uai = jwtTokenClaims.uai
        val username = jwtTokenParts.preferredUsername
        // The serial sent to the server is the execution context's deviceId.
        val deviceSerial = executionContext.deviceId
        val accessToken = token.accessToken

        return doInsertSharedDeviceNotification(uai, username, realm, deviceSerial, accessToken, connected)
            .onFailure { throwable ->
                val ignorables =
                    throwable is InvalidTokenException &&
                        throwable.rawCode == "invalid-jwt" &&
                        throwable.rawMessage == "Could not verify JWT: JWTExpired"

                if (!ignorables) {
                    val message = "LoginError: insertSharedDeviceNotification - ${throwable.message}"
                    if (LOG.isLoggable(Level.SEVERE)) {
                        val logData: LogData = Log.getLogData(3)
                        LOG.logp(Level.SEVERE, logData.className, logData.toString(), message, null as Throwable?)
                    }
                    FirebaseCrashlytics.getInstance().apply {
                        log(message)
                        recordException(throwable)
                    }
                }
            }.isSuccess
    }
}
