package com.selbenor.devicemanager.authentication

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.selbenor.devicemanager.authentication.utils.OAuthHelper
import com.selbenor.devicemanager.domain.LogoutUseCase

/**
 * Signs the user out: a browser sign-in ends its session in the browser first (the end-session
 * page answers the activity), any other sign-in is ended here at once.
 */
class LogoutViewModel(
    private val logoutUseCase: LogoutUseCase,
    private val oAuthHelper: OAuthHelper
) : ViewModel() {

    /** Starts the sign-out; true when it is done, false when the browser's answer is awaited. */
    suspend fun logout(activity: Activity): Boolean =
        if (logoutUseCase.wasBrowserLogin()) {
            oAuthHelper.logout(activity)
            false
        } else {
            logoutUseCase.logout()
            true
        }

    /** Ends the sign-out once the browser's end-session page answered. */
    suspend fun onBrowserLogout() = logoutUseCase.logout()
}
