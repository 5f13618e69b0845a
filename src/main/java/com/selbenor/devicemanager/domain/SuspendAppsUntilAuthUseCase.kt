/*
 * Keeps installed applications suspended while a shared device holds a suspend configuration and
 * no token is stored, and lifts the suspension otherwise. On construction it observes the shared
 * device info and the token together, and it re-evaluates on every emission from either flow.
 * applySuspendApplications applies the same configuration on demand without checking the token.
 * getSharedDevicePackages splits the filtered installed package IDs into packages to suspend and
 * packages to release, and AnnoyUserManager applies both lists.
 */
package com.selbenor.devicemanager.domain

import android.content.Context
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.SharedDeviceInfo
import com.selbenor.devicemanager.utils.getFilteredInstalledApplications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn

class SuspendAppsUntilAuthUseCase(
    private val authenticationLocalRepository: AuthenticationLocalRepository,
    private val annoyUserManager: AnnoyUserManager,
    private val appContext: Context,
    backgroundScope: CoroutineScope = GlobalScope
) {
    init {
        // combine waits until both flows have emitted once, then runs this block for each later
        // change; the collection lives in backgroundScope, which defaults to GlobalScope.
        combine(authenticationLocalRepository.sharedDeviceInfo(), authenticationLocalRepository.token) { sharedDeviceInfo, token ->
            if (sharedDeviceInfo == null || !sharedDeviceInfo.hasSuspendConfiguration() || token != null) {
                unSuspendAllApplications()
            } else {
                suspendApplications(sharedDeviceInfo)
            }
        }.launchIn(backgroundScope)
    }

    // to directly appy the suspend-configuration to local device package manager
    suspend fun applySuspendApplications() {
        val sharedDeviceInfo = authenticationLocalRepository.getSharedDeviceInfo()
        if (sharedDeviceInfo != null && sharedDeviceInfo.hasSuspendConfiguration()) {
            suspendApplications(sharedDeviceInfo)
        }
    }

    /**
     * A whitelist alone counts as a configuration, even with a null or empty package list.
     */
    private fun SharedDeviceInfo.hasSuspendConfiguration(): Boolean = this.isWhiteList || !this.excludedSuspendPackages.isNullOrEmpty()

    private fun suspendApplications(infos: SharedDeviceInfo) {
        with(appContext) {
            val packages = getFilteredInstalledApplications(appContext)
                .map {
                    it.applicationId
                }

            val (toSuspend, toUnSuspend) = getSharedDevicePackages(sharedDeviceInfo = infos, packages = packages)

            // The two lists are disjoint, so releasing first and then suspending leaves each
            // package in exactly one state.
            annoyUserManager.applicationUnSuspend(packageNames = toUnSuspend)
            annoyUserManager.applicationSuspend(
                packageNames = toSuspend,
                shortTitle = getString(R.string.authentication_suspend_short),
                longDescription = getString(R.string.authentication_suspend_long)
            )
        }
    }

    private fun unSuspendAllApplications() {
        val packages = getFilteredInstalledApplications(appContext)
            .map {
                it.applicationId
            }

        annoyUserManager.applicationUnSuspend(packageNames = packages)
    }
}

fun getSharedDevicePackages(
    sharedDeviceInfo: SharedDeviceInfo,
    packages: List<String>
): Pair<List<String>, List<String>> {
    val toSuspendPackageNames = mutableListOf<String>()
    val toUnSuspendPackageNames = mutableListOf<String>()

    // Example with packages [a, b, c] and excluded [b]: whitelist mode suspends a and c and
    // releases b; otherwise b is suspended and a and c are released. A null list suspends all
    // packages in whitelist mode and none otherwise.
    if (sharedDeviceInfo.isWhiteList) {
        if (sharedDeviceInfo.excludedSuspendPackages == null) {
            toSuspendPackageNames.addAll(packages)
        } else {
            packages.forEach {
                if (sharedDeviceInfo.excludedSuspendPackages.contains(it)) {
                    // to unsuspend exclusion packages
                    toUnSuspendPackageNames.add(it)
                } else {
                    toSuspendPackageNames.add(it)
                }
            }
        }
    } else {
        if (sharedDeviceInfo.excludedSuspendPackages == null) {
            toUnSuspendPackageNames.addAll(packages)
        } else {
            packages.forEach {
                if (sharedDeviceInfo.excludedSuspendPackages.contains(it)) {
                    toSuspendPackageNames.add(it)
                } else {
                    toUnSuspendPackageNames.add(it)
                }
            }
        }
    }
    return Pair(toSuspendPackageNames, toUnSuspendPackageNames)
}
