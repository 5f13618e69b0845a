package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.authentication.models.SharedDeviceInfo

/**
 * Splits packages into (toSuspend, toUnSuspend), and each package lands in exactly one list.
 * Whitelist suspends all but the excluded; otherwise only the excluded are suspended.
 */
fun getSharedDevicePackages(
    sharedDeviceInfo: SharedDeviceInfo,
    packages: List<String>
): Pair<List<String>, List<String>> {
    val toSuspendPackageNames = mutableListOf<String>()
    val toUnSuspendPackageNames = mutableListOf<String>()

    if (sharedDeviceInfo.isWhiteList) {
        // Null exclusions suspend everything, and an empty list gives the same result through the
        // loop.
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
