/*
 * Keeps the stored session alive in the background by exchanging the saved refresh token for a new
 * access token through WorkManager. scheduleNextJob queues a unique one-shot run after three
 * quarters of the token's lifetime. doWork loads the saved token and logs out when the refresh
 * token has expired or refreshing fails for any reason other than connectivity; on connectivity
 * errors it retries with backoff. On success it saves the new token, broadcasts it to permitted
 * receivers and calls scheduleNextJob again, so each successful run queues the next one and any
 * failure ends the chain.
 */
package com.selbenor.devicemanager.authentication.utils

import android.content.Context
import android.content.Intent
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selbenor.devicemanager.authentication.AccessToken
import com.selbenor.devicemanager.authentication.AuthenticationTokenParser
import com.selbenor.devicemanager.authentication.models.ConnectivityException
import com.selbenor.devicemanager.domain.LoadAccessTokenUseCase
import com.selbenor.devicemanager.domain.LogoutUseCase
import com.selbenor.devicemanager.domain.RefreshTokenUseCase
import com.selbenor.devicemanager.domain.SaveTokenUseCase
import com.fennevik.common.log.Log
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent
import org.threeten.bp.Instant

class CheckTokenWorker(
    internal val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    /**
     * Timing constants are in seconds: MIN_CALL_INTERVAL replaces a missing expiresIn, and
     * RETRY_CALL_INTERVAL is the first backoff step.
     */
    companion object {
        internal val LOG: Logger = Logger.getLogger(CheckTokenWorker::class.java.name)
        private const val REFRESH_TOKEN_INTENT_FILTER = "com.selbenor.devicemanager.refreshtoken"
        private const val REFRESH_TOKEN_PERMISSION = "com.selbenor.devicemanager.TOKEN"
        private const val MIN_CALL_INTERVAL = 500L
        private const val RETRY_CALL_INTERVAL = 30L
        /**
         * doWork calls this after every successful save, which keeps the refresh chain going.
         */
        fun scheduleNextJob(context: Context, token: AccessToken?) {
            // Multiplying before dividing keeps integer precision: an expiresIn of 3600 gives
            // 3600*3/4 = 2700 seconds, and a null token falls back to 500*3/4 = 375 seconds.
            val minTime =
                ((token?.expiresIn ?: MIN_CALL_INTERVAL.toInt()) * 3 / 4).toLong()
            val delay = minTime
            // The run waits for a connected network, because the refresh needs a server call.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val checkTokenWorker = OneTimeWorkRequest
                .Builder(CheckTokenWorker::class.java)
                .addTag(CHECK_TOKEN_WORKER_TAG)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    RETRY_CALL_INTERVAL,
                    TimeUnit.SECONDS
                )  //backoff in case of retry
                .build()
            // REPLACE cancels any queued run under the same name, so repeated scheduling leaves a
            // single pending check and the newest delay wins.
            WorkManager.getInstance(context).enqueueUniqueWork(
                CHECK_TOKEN_WORKER_TAG,
                ExistingWorkPolicy.REPLACE,
                checkTokenWorker
            )
        }

        const val CHECK_TOKEN_WORKER_TAG = "CHECK_TOKEN_WORKER"
    }

    /**
     * These dependencies are resolved lazily from Koin on first access, so the Koin graph must
     * already be started when doWork runs.
     */
    internal val saveTokenUseCase: SaveTokenUseCase by KoinJavaComponent.inject(SaveTokenUseCase::class.java)
    private val loadAccessTokenUseCase: LoadAccessTokenUseCase by KoinJavaComponent.inject(LoadAccessTokenUseCase::class.java)
    internal val logoutUseCase: LogoutUseCase by KoinJavaComponent.inject(LogoutUseCase::class.java)
    internal val refreshTokenUseCase: RefreshTokenUseCase by KoinJavaComponent.inject(RefreshTokenUseCase::class.java)
    internal val authTokenParser: AuthenticationTokenParser by KoinJavaComponent.inject(AuthenticationTokenParser::class.java)
    override suspend fun doWork(): Result {
        // The token is read before switching to the IO dispatcher; everything after, including the
        // network refresh and logout, runs on IO.
        val accessToken = loadAccessTokenUseCase()
        return withContext(Dispatchers.IO) {
            // A blank or absent token returns failure without rescheduling, which stops the
            // refresh chain until something schedules it again.
            if (accessToken?.accessToken.isNullOrBlank()) {
                // Each log call is guarded by isLoggable, so the message string is built only when
                // SEVERE is enabled; every message here uses SEVERE whatever the outcome.
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.SEVERE,
                        logData.className,
                        logData.toString(),
                        "token is no set, check initial authentication call",
                        null as Throwable?
                    )
                }
                Result.failure()
            } else {
                if (LOG.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(
                        Level.SEVERE,
                        logData.className,
                        logData.toString(),
                        "trying to refresh token at ${Instant.now()} with expiry  ${
                            accessToken?.expiresIn ?: "no expiry using default $MIN_CALL_INTERVAL"
                        }",
                        null as Throwable?
                    )
                }
                // An expired refresh token cannot be exchanged, so the session is ended without
                // calling the server.
                if (authTokenParser.isTokenExpired(accessToken?.refreshToken)) {
                    logoutUseCase.logout()
                    Result.failure()
                } else {
                    // resultRefreshToken is null when there is no refresh token; otherwise it is a
                    // Result whose value and exception are split out below.
                    val resultRefreshToken = accessToken?.refreshToken?.let { refreshToken ->
                        refreshTokenUseCase.invoke(refreshToken)
                    }
                    val refreshToken = resultRefreshToken?.getOrNull()
                    val refreshTokenError = resultRefreshToken?.exceptionOrNull()
                    // Only a ConnectivityException is treated as temporary; any other error, or no
                    // error at all, ends in logout.
                    val isConnectivityError = refreshTokenError is ConnectivityException

                    // A missing result, a failed result and a successful result with a null or
                    // empty access token all take this error path.
                    if (refreshToken == null || refreshToken.accessToken == null || refreshToken.accessToken.isEmpty()) {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(
                                Level.SEVERE,
                                logData.className,
                                logData.toString(),
                                "Error while refreshing token at ${Instant.now()}  with expiry  ${
                                    accessToken?.expiresIn ?: "no expiry using default $MIN_CALL_INTERVAL"
                                }",
                                null as Throwable?
                            )
                        }
                        if (isConnectivityError) {
                            if (LOG.isLoggable(Level.SEVERE)) {
                                val logData = Log.getLogData(3)
                                LOG.logp(
                                    Level.SEVERE,
                                    logData.className,
                                    logData.toString(),
                                    "retrying to refresh token, refreshTokenError is ${refreshTokenError?.message} / ${refreshTokenError?.stackTraceToString()}",
                                    null as Throwable?
                                )
                            }
                            FirebaseCrashlytics.getInstance()
                                .log("retrying to refresh token, refreshTokenError is ${refreshTokenError?.message} / ${refreshTokenError?.stackTraceToString()}")
                            // Result.retry reruns doWork under the exponential backoff set in
                            // scheduleNextJob, starting at 30 seconds, and keeps the session.
                            Result.retry()
                        } else {
                            // When there is no exception, as with a success that carries an empty
                            // token, a placeholder exception is recorded so the case still reaches
                            // Crashlytics.
                            FirebaseCrashlytics.getInstance()
                                .recordException(refreshTokenError ?: Exception("Access token empty"))
                            logoutUseCase.logout()
                            Result.failure()
                        }
                    } else {

                        // store new token
                        saveTokenUseCase(refreshToken)
                        if (LOG.isLoggable(Level.SEVERE)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(
                                Level.SEVERE,
                                logData.className,
                                logData.toString(),
                                "success while refreshing token",
                                null as Throwable?
                            )
                        }
                        // Broadcasting and rescheduling come after the save, so the next run loads
                        // this new token and its delay comes from the new expiresIn.
                        sendBroadcast(accessToken = refreshToken)

                        // schedule next refresh
                        scheduleNextJob(context, refreshToken)
                        Result.success()
                    }
                }

            }
        }
    }

    /**
     * Sends the new access token as the "TOKEN" string extra under a fixed action; only receivers
     * holding REFRESH_TOKEN_PERMISSION get it, and FLAG_INCLUDE_STOPPED_PACKAGES lets it reach
     * apps in the stopped state too.
     */
    internal fun sendBroadcast(accessToken: AccessToken) {
        Intent().also { intent ->
            intent.action = REFRESH_TOKEN_INTENT_FILTER
            intent.putExtra("TOKEN", accessToken.accessToken)
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            context.sendBroadcast(intent, REFRESH_TOKEN_PERMISSION)
        }

    }
}
