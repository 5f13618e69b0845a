/*
 * Snapshot of a transfer's byte counts with derived completion state.
 */
package com.fennevik.common.services

data class RequestProgress(
    val current: Long,
    val total: Long,
    val direction: Direction = Direction.DOWNLOAD,
    val headers: Map<String, String>? = null
) {
    val ended = total > 0 && current == total
    /**
     * Truncates: 999 of 1000 gives 99, not 100.
     */
    val percent = if (total > 0) ((current * 100) / total).toInt() else 0

    enum class Direction {
        UPLOAD,
        DOWNLOAD
    }
}
