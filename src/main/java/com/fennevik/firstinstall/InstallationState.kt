/*
 * Holds a payload path, its units, per-unit states derived from them by default, and a mutable
 * overall status.
 */
package com.fennevik.firstinstall

data class InstallationState(
    val payloadsPath: String,
    val installationUnits: List<InstallationUnit>,
    val unitStates: List<InstallationUnitState> = installationUnits.map { InstallationUnitState(payloadsPath, it) },
    var status: InstallationStatus = InstallationStatus.NotStarted
)
