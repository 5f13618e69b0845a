/*
 * Switches the app's environment and returns the manager's Completable to the caller without
 * subscribing to it.
 */
package com.selbenor.devicemanager.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.selbenor.devicemanager.configuration.EnvironmentSwitcherManager
import io.reactivex.Completable

class MainViewModel(private val environmentSwitcherManager: EnvironmentSwitcherManager): ViewModel() {

    fun changeEnvironment(context: Context, newConf: String, envName: String?): Completable {
        // A non-null envName selects the user-input path and is passed along; null selects the
        // file path with newConf alone.
        return if (envName != null) {
            environmentSwitcherManager.switchToEnvironmentFromUserInput(context, newConf, envName)
        } else {
            environmentSwitcherManager.switchToEnvironmentFromFile(context, newConf)
        }
    }

}
