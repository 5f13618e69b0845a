/*
 * Shows a sign-in screen that switches between a login form and a signed-in summary, driven by a
 * view model's state and one-off events. While the activity is started, it collects two flows in
 * lifecycleScope. State goes through render, which picks a panel depending on whether a connected
 * user is present. Single events raise toasts or dialogs, open a browser, or finish the activity.
 * Clicks and keyboard actions pass credentials or a disconnect request to the view model, and an
 * OIDC redirect that arrives as a new intent is exchanged for tokens through the OAuth helper
 * before it reaches the view model.
 */
package com.selbenor.devicemanager.authentication

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.doOnTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.authentication.utils.OAuthHelper
import com.selbenor.devicemanager.databinding.ActivityAuthenticationBinding
import com.fennevik.common.android.utils.setOnSafeClickListener
import com.fennevik.common.log.Log
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class AuthenticationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAuthenticationBinding
    internal val viewModel by viewModel<AuthenticationViewModel>()
    internal val oAuthHelper by inject<OAuthHelper>()
    internal val log: Logger = Logger.getLogger(AuthenticationActivity::class.java.name)

    /**
     * Holds the jobs launched in onStart; onStop cancels each of them so no state or event is
     * handled while the activity is stopped.
     */
    private val toDismissOnStopJobs = mutableListOf<Job>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAuthenticationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setClickListeners()
    }

    override fun onStart() {
        super.onStart()

        // launchIn does the collecting, and the when covers every SingleEvent subtype.
        toDismissOnStopJobs += viewModel.singleEvent.onEach {
            when (it) {
                is AuthenticationViewModel.SingleEvent.Toast -> {
                    // The text comes from formatError, which adds the error code only when one is
                    // present.
                    Toast.makeText(this, formatError(it), Toast.LENGTH_LONG).show()
                }

                is AuthenticationViewModel.SingleEvent.AlertDialogError -> {
                    // The title carries the message and the body shows the error code; the
                    // positive button only dismisses the dialog.
                    MaterialAlertDialogBuilder(this)
                        .setTitle(it.message)
                        .setMessage("code: " + it.errorCode)
                        .setPositiveButton(R.string.authentication_error_dialog_positive_button) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                }

                is AuthenticationViewModel.SingleEvent.LaunchCaptivePortal -> {
                    // An ACTION_VIEW intent with the portal URL lets the system choose which app
                    // opens it.
                    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                        data = it.url
                    }
                    try {
                        startActivity(viewIntent)
                    } catch (e: ActivityNotFoundException) {
                        // When no app can open the URL, the exception is only logged and the user
                        // sees nothing.
                        if (log.isLoggable(Level.SEVERE)) {
                            val logData = Log.getLogData(3)
                            log.logp(Level.SEVERE, logData.className, logData.toString(), "No Browser detected", null as Throwable?)
                        }
                    }
                }

                is AuthenticationViewModel.SingleEvent.LogOutBrowser -> {
                    // The toast appears only for a non-null message, but LogoutActivity is started
                    // in both cases.
                    it.message?.let {
                        Toast.makeText(this, it, Toast.LENGTH_LONG).show()
                    }
                    startActivity(Intent(this, LogoutActivity::class.java))
                }

                is AuthenticationViewModel.SingleEvent.ResetPassword -> {
                    displayUpdatePasswordInfoDialog()
                }

                is AuthenticationViewModel.SingleEvent.FinishSuccess -> {
                    // A result is set only when a caller started this activity for a result;
                    // otherwise the activity just finishes.
                    if (callingActivity != null) {
                        setResult(RESULT_OK, Intent())
                    }
                    finish()
                }
            }
        }.launchIn(lifecycleScope)

        // render is called inside map for its side effect, the Unit it returns is dropped, and
        // launchIn does the collecting.
        toDismissOnStopJobs += viewModel
            .state
            .map { render(it) }
            .launchIn(lifecycleScope)
    }

    override fun onStop() {
        // The jobs are cancelled before super.onStop, so nothing is delivered once the activity
        // has begun stopping.
        toDismissOnStopJobs.forEach { it.cancel() }
        super.onStop()
    }

    private fun setClickListeners() {
        with(binding.loginView) {
            // Both fields are trimmed before connect, so " user1 " is sent as "user1".
            connectButton.setOnSafeClickListener {
                viewModel.connect(
                    editTextLogin.text.toString().trim(),
                    editTextPassword.text.toString().trim()
                )
            }

            // Pressing Done on the password keyboard acts like tapping connect; returning false
            // leaves the action unconsumed, so the default handling still runs.
            editTextPassword.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    connectButton.performClick()
                }
                false
            }

            // An inline error is cleared as soon as the user edits the field, and the next render
            // may set it again.
            editTextLogin.doOnTextChanged { _, _, _, _ ->
                if (editTextLoginInputLayout.error != null) {
                    editTextLoginInputLayout.error = null
                }
            }

            editTextPassword.doOnTextChanged { _, _, _, _ ->
                if (editTextPasswordInputLayout.error != null) {
                    editTextPasswordInputLayout.error = null
                }
            }
        }

        binding.logoutView.disconnectButton.setOnSafeClickListener {
            // disconnect runs only after the user confirms; the negative button just closes the
            // dialog.
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.authentication_disconnect_dialog_title)
                .setMessage(R.string.authentication_disconnect_dialog_message)
                .setPositiveButton(R.string.authentication_disconnect_dialog_positive_button) { _, _ ->
                    viewModel.disconnect()
                }
                .setNegativeButton(R.string.authentication_disconnect_dialog_negative_button) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    @SuppressLint("StringFormatInvalid")
    internal fun render(uiState: AuthenticationViewModel.UiState) {
        with(binding) {
            loadingView.root.isVisible = uiState.isLoading
            // The panel depends only on connectedUser, while the loading overlay follows isLoading
            // on its own.
            if (uiState.connectedUser != null) {
                renderLogout(uiState)
            } else {
                renderLogin(uiState)
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun renderLogout(uiState: AuthenticationViewModel.UiState) {
        with(binding) {
            // The login panel is hidden so that only one of the two panels is visible at a time.
            loginView.root.isGone = true

            with(logoutView) {
                root.isVisible = true

                this.establishment.text = uiState.connectedUser?.organizationName
                this.username.text = uiState.connectedUser?.preferredUsername

                // Disabling the button while loading stops repeated disconnect requests.
                disconnectButton.isEnabled = !uiState.isLoading
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun renderLogin(uiState: AuthenticationViewModel.UiState) {
        with(binding) {
            logoutView.root.isGone = true

            with(loginView) {
                root.isVisible = true

                // The text is replaced only when formError is non-null; when it is null, the old
                // text stays but is hidden by the next line.
                uiState.formError?.let {
                    loginCredentialsAlert.setText(it)
                }
                loginCredentialsAlert.isVisible = uiState.formError != null

                // The title and the name are shown only when an establishment is known.
                etablishmentTitle.isVisible = uiState.establishment != null
                etablishmentName.isVisible = uiState.establishment != null
                etablishmentName.text = uiState.establishment

                // Errors are resource ids resolved with getString, and a null value clears the
                // field's error.
                editTextLoginInputLayout.error = uiState.loginError?.let { getString(it) }
                editTextPasswordInputLayout.error = uiState.passwordError?.let { getString(it) }

                connectButton.isEnabled = !uiState.isLoading
            }
        }
    }

    /**
     * The OIDC redirect comes back to this running instance as a new intent, and its data carries
     * the authorization code.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)

        lifecycleScope.launch {
            // Without data there is nothing to exchange, so the countdown is stopped, the problem
            // is logged, and the view model is not called.
            if (newIntent.data == null) {
                oAuthHelper.cancelBrowserLockCountdown()
                if (log.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    log.logp(Level.SEVERE, logData.className, logData.toString(), "No data in intent", null as Throwable?)
                }
                return@launch
            }

            try {
                // The countdown is cancelled before the exchange and again in the catch block, so
                // it is stopped whether the exchange succeeds or fails.
                oAuthHelper.cancelBrowserLockCountdown()
                val tokens = oAuthHelper.loadTokensFromAuthorizationCode(
                    this@AuthenticationActivity,
                    newIntent
                )

                // Only tokens from a successful exchange reach the view model; any failure is just
                // logged.
                viewModel.connectWithOIDC(tokens)
            } catch (e: Throwable) {
                // Coroutine cancellation must propagate
                if (e is CancellationException) throw e
                oAuthHelper.cancelBrowserLockCountdown()
                if (log.isLoggable(Level.SEVERE)) {
                    val logData = Log.getLogData(3)
                    log.logp(
                        Level.SEVERE,
                        logData.className,
                        logData.toString(),
                        "Error while loading tokens from authorization code",
                        null as Throwable?
                    )
                }
            }
        }
    }


    /**
     * The dialog cannot be cancelled, so the only way out is OK, which opens the login screen
     * through the OAuth helper.
     */
    internal fun displayUpdatePasswordInfoDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(getString(R.string.reset_password_dialog_content))
        dialogBuilder.setPositiveButton(getString(android.R.string.ok)) { _, _ ->
            oAuthHelper.showLoginScreen(this)
        }
        dialogBuilder.setCancelable(false)
        dialogBuilder.create().show()
    }

    /**
     * For example, if the message resolves to "Login failed" and errorCode is 401, both are passed
     * to format_error_message; with a null code, the plain message is returned.
     */
    internal fun formatError(error: AuthenticationViewModel.SingleEvent.Toast): String {
        var toast = getString(error.message)

        if (error.errorCode != null) {
            toast = getString(R.string.format_error_message, toast, error.errorCode)
        }
        return toast
    }
}
