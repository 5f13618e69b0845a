/*
 * Execution states of an installation unit, including skipped and failed outcomes.
 */
package com.fennevik.firstinstall

enum class InstallationUnitStatus {
    NotStarted,
    Skipped,
    Ongoing,
    Executed,
    ExecutionError
}
