/*
 * Hands sign-out to the view model. If it finishes at once, the activity closes from onCreate.
 * Otherwise the activity stays open until the browser's end-session page returns with either
 * logout request code; it then completes the sign-out and closes.
 */
package com.selbenor.devicemanager.authentication

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selbenor.devicemanager.authentication.utils.OAuthHelper
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Signs the user out, through the browser's end-session page after a browser sign-in, and closes.
 */
class LogoutActivity : AppCompatActivity() {
    private val viewModel: LogoutViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            if (viewModel.logout(this@LogoutActivity)) finish()
        }
    }

    @Deprecated("The end-session page answers through the activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code only reach the superclass, and the activity stays
        // open.
        if (requestCode == OAuthHelper.RC_LOGOUT_OK || requestCode == OAuthHelper.RC_LOGOUT_KO) {
            lifecycleScope.launch {
                viewModel.onBrowserLogout()
                finish()
            }
        }
    }
}
