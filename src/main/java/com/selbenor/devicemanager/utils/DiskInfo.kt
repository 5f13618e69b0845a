/*
 * Describes one mount point's size, used and available space; @Keep preserves it through
 * shrinking.
 */
package com.selbenor.devicemanager.utils

import androidx.annotation.Keep

@Keep
data class DiskInfo(
    val name: String,
    val size: Long,
    val used: Long,
    val usage: String,
    val available: Long,
    val mount_point: String,
)
