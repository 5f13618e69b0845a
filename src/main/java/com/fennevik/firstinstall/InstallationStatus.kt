/*
 * Overall installation progress, from not started through payload verification to done.
 */
package com.fennevik.firstinstall

enum class InstallationStatus {
    NotStarted,
    PayloadsVerified,
    Ongoing,
    Done
}
