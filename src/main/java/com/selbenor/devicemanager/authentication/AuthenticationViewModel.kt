/*
 * Runs the login screen's logic: connect and connectWithOIDC call LoginUseCase and pass each
 * Result to handleLoginError or onSuccessfulLogin, while disconnect chooses between a browser
 * logout event and LogoutUseCase.logout. Lasting screen data lives in the UiState held by _state,
 * and one-off actions go out as SingleEvent values on _singleEvent. Both are written from
 * main-thread and IO coroutines. At construction, listenChanges mirrors the connected user into
 * the state and loads the establishment name once.
 */
package com.selbenor.devicemanager.authentication

import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.authentication.models.AccountNotFullySetupException
import com.selbenor.devicemanager.authentication.models.AssociationExceptionError
import com.selbenor.devicemanager.authentication.models.ConnectivityException
import com.selbenor.devicemanager.authentication.models.InvalidCredentialsException
import com.selbenor.devicemanager.authentication.models.InvalidTokenException
import com.selbenor.devicemanager.authentication.models.MissingRealmException
import com.selbenor.devicemanager.authentication.models.UserInfo
import com.selbenor.devicemanager.authentication.models.UserNotFoundInLDAPException
import com.selbenor.devicemanager.authentication.models.VerboseHttpException
import com.selbenor.devicemanager.domain.GetConnectedUserUseCase
import com.selbenor.devicemanager.domain.LoginUseCase
import com.selbenor.devicemanager.domain.LogoutUseCase
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthenticationViewModel(
    private val loginUseCase: LoginUseCase,
    internal  val logoutUseCase: LogoutUseCase,
    private val getConnectedUserUseCase: GetConnectedUserUseCase,
) : ViewModel() {

    /**
     * Immutable snapshot that is replaced through copy on every change. The three error fields
     * hold string resource ids, and null means that field has no error.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val establishment: String? = null,
        val connectedUser: UserInfo? = null,
        @StringRes val loginError: Int? = null,
        @StringRes val passwordError: Int? = null,
        @StringRes val formError: Int? = null,
    )

    /**
     * One-shot actions for the UI. They travel on a MutableSharedFlow with no replay or buffer, so
     * an event emitted while nothing collects is dropped rather than delivered later.
     */
    sealed class SingleEvent {
        /**
         * errorCode is the fixed code string passed by handleLoginError, and it is null for the
         * plain success toast.
         */
        data class Toast(@StringRes val message: Int, val errorCode: String? = null) : SingleEvent()
        data class AlertDialogError(@StringRes val message: Int, val errorCode: String? = null) :
            SingleEvent()

        /**
         * message is null when disconnect emits this event, and it is set when an OIDC login
         * fails.
         */
        data class LogOutBrowser(@StringRes val message: Int? = null) : SingleEvent()
        /**
         * Sent only when a successful login returns a non-null Uri.
         */
        data class LaunchCaptivePortal(val url: Uri) : SingleEvent()
        object ResetPassword : SingleEvent()
        object FinishSuccess : SingleEvent()
    }

    /**
     * Internal, so code in the same module can read and write it, while state gives everyone else
     * a read-only view.
     */
    internal val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    /**
     * Created with default arguments, so emit suspends until every current subscriber has taken
     * the event.
     */
    internal val _singleEvent = MutableSharedFlow<SingleEvent>()
    val singleEvent: SharedFlow<SingleEvent> = _singleEvent

    companion object {
        private val LOG: Logger = Logger.getLogger(AuthenticationViewModel::class.java.name)

        const val KEY_LAST_SUCCESSFUL_LOGIN = "KEY_LAST_SUCCESSFUL_LOGIN"
        const val KEY_CURRENT_USER = "CURRENT_USER"
    }

    /**
     * The subscriptions start here, so the state reflects the connected user from the moment the
     * view model exists.
     */
    init {
        listenChanges()
    }

    private fun listenChanges() {
        // map is used only for its side effect of copying each emitted user into the state.
        // launchIn collects the flow until viewModelScope is cancelled.
        getConnectedUserUseCase.connectedUser
            .map { user ->
                _state.update { it.copy(
                    connectedUser = user
                ) }
            }
            .launchIn(viewModelScope)

        // The establishment is read once, on the IO dispatcher, and is not refreshed afterwards.
        viewModelScope.launch(Dispatchers.IO) {
            val name = getConnectedUserUseCase.getEstablishment()

            _state.update { it.copy(establishment = name) }
        }
    }

    /**
     * Blank input stops here with isLoading left unchanged. Otherwise the login runs on IO, and
     * the Result goes to exactly one handler: a failure goes to handleLoginError and a success
     * goes to onSuccessfulLogin.
     */
    fun connect(login: String, password: String) {
        if (!validateInputs(login, password)) return

        _state.value = _state.value.copy(isLoading = true)

        GlobalScope.launch(Dispatchers.IO) {
            loginUseCase.login(login, password)
                .also { res ->
                    res.exceptionOrNull()?.let { handleLoginError(it) }
                    // The success value is a nullable Uri, and onSuccessfulLogin uses it to choose
                    // between the captive-portal path and the finish path.
                    res.onSuccess { onSuccessfulLogin(it) }
                }
        }
    }

    /**
     * Each call sets both field errors and clears formError, so a credentials error from an
     * earlier attempt disappears. For example, login "  " with password "x" sets loginError,
     * leaves passwordError null and returns false.
     */
    private fun validateInputs(login: String, password: String): Boolean {
        _state.value = _state.value.copy(
            loginError = R.string.authentication_mandatory_field_error.takeIf { login.isBlank() },
            passwordError = R.string.authentication_mandatory_field_error.takeIf { password.isBlank() },
            formError = null
        )

        // state is the read-only view of _state, so it already holds the values written just
        // above.
        return state.value.loginError == null && state.value.passwordError == null
    }


    /**
     * The first matching branch wins. InvalidCredentialsException is the only case shown inline in
     * the state, by setting all three error fields. Every other case emits an event, and the
     * unmatched else branch uses code "600".
     */
    private fun handleLoginError(error: Throwable): Job {
        return viewModelScope.launch {
            when (error) {
                is AccountNotFullySetupException -> _singleEvent.emit(SingleEvent.ResetPassword)
                is ConnectivityException -> _singleEvent.emit(
                    SingleEvent.Toast(
                        R.string.authentication_connectivity_error,
                        "001"
                    )
                )
                is MissingRealmException -> _singleEvent.emit(
                    SingleEvent.AlertDialogError(
                        R.string.authentication_realm_default_error,
                        "601"
                    )
                )
                is InvalidCredentialsException ->
                    _state.value = _state.value.copy(
                        loginError = R.string.empty_string,
                        passwordError = R.string.empty_string,
                        formError = R.string.authentication_credentials_error
                    )
                is AssociationExceptionError -> _singleEvent.emit(
                    SingleEvent.AlertDialogError(
                        R.string.authentication_exception_error,
                        "603"
                    )
                )
                is UserNotFoundInLDAPException -> _singleEvent.emit(
                    SingleEvent.AlertDialogError(
                        R.string.authentication_user_not_found_in_ldap_error,
                        "604"
                    )
                )
                is VerboseHttpException -> _singleEvent.emit(
                    SingleEvent.AlertDialogError(
                        R.string.authentication_exception_error,
                        "605"
                    )
                )
                is InvalidTokenException -> _singleEvent.emit(
                    SingleEvent.AlertDialogError(
                        R.string.authentication_exception_error,
                        "606"
                    )
                )
                else -> _singleEvent.emit(
                    SingleEvent.AlertDialogError(
                        R.string.authentication_exception_error,
                        "600"
                    )
                )
            }
            // This runs after the emit returns, so while a collector is subscribed, loading ends
            // only once that collector has received the event.
            _state.value = _state.value.copy(isLoading = false)
        }
    }

    /**
     * Loading is cleared first. A non-null captive portal emits only LaunchCaptivePortal. A null
     * one emits a success toast, waits, then emits FinishSuccess.
     */
    private fun onSuccessfulLogin(captivePortal: Uri?): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            _state.value = _state.value.copy(isLoading = false)

            if (captivePortal != null) {
                _singleEvent.emit(SingleEvent.LaunchCaptivePortal(captivePortal))
            } else {
                _singleEvent.emit(SingleEvent.Toast(R.string.authentication_realm_info_connected))
                // The 500 ms pause separates the toast event from FinishSuccess.
                delay(500)
                _singleEvent.emit(SingleEvent.FinishSuccess)
            }
        }
    }

    /**
     * This is suspend because a null token emits its toast directly. A non-null token starts the
     * login on IO and returns at once without waiting for the Result.
     */
    suspend fun connectWithOIDC(token: AccessToken?) {
        if (token == null) {
            _singleEvent.emit(SingleEvent.Toast(R.string.authentication_exception_error))
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                loginUseCase.loginAuthorizationCode(token)
                    .also { res ->

                        res.exceptionOrNull()?.let { exception ->
                            _state.value = _state.value.copy(isLoading = false)

                            // Every failure becomes LogOutBrowser. ConnectivityException and the
                            // else branch carry the same message.
                            when (exception) {
                                is MissingRealmException -> _singleEvent.emit(
                                    SingleEvent.LogOutBrowser(R.string.authentication_realm_default_error)
                                )
                                is AssociationExceptionError -> _singleEvent.emit(
                                    SingleEvent.LogOutBrowser(R.string.authentication_exception_error)
                                )
                                is ConnectivityException -> _singleEvent.emit(
                                    SingleEvent.LogOutBrowser(R.string.authentication_connect_default_error)
                                )
                                else -> _singleEvent.emit(
                                    SingleEvent.LogOutBrowser(
                                        R.string.authentication_connect_default_error
                                    )
                                )

                            }
                        }

                        // The success path is shared with connect, so the captive-portal and
                        // finish behaviour is the same for both login types.
                        res.onSuccess { onSuccessfulLogin(it) }
                    }
            }
        }
    }

    /**
     * A login made through the browser only emits LogOutBrowser and leaves the loading flag alone.
     * Otherwise isLoading is true until logoutUseCase.logout returns on IO.
     */
    fun disconnect(): Job {
        return viewModelScope.launch {
            if (logoutUseCase.wasBrowserLogin()) {
                _singleEvent.emit(SingleEvent.LogOutBrowser())
            } else {
                _state.value = _state.value.copy(isLoading = true)

                GlobalScope.launch(Dispatchers.IO) {
                    logoutUseCase.logout()
                    _state.value = _state.value.copy(isLoading = false)
                }
            }
        }
    }
}
