package com.selbenor.devicemanager.j2v8.library

/**
 * Progress state for a notification: progress out of max, or indeterminate.
 */
data class NotificationProgress(
    val max: Int,
    val progress: Int,
    val indeterminate: Boolean
)
