package com.fennevik.common.services

import okhttp3.Request

const val HEADER_RETRY_COUNT = "X-Fennevik-RetryCount"
const val CONTENT_TYPE_DEFAULT = "application/octet-stream"

// Keeps only the last value of each header
val Map<String, List<String>>?.simpleMap: Map<String, String>
    get() = (this ?: mapOf()).map { it.key to it.value.lastOrNull().orEmpty() }.toMap()

/**
 * A missing header counts as zero; a non-numeric value throws NumberFormatException.
 */
val Request.retryCount
    get() = header(HEADER_RETRY_COUNT)?.toInt() ?: 0

/**
 * Returns a new request with the count raised by one, so 2 becomes 3.
 */
fun Request.retry(): Request {
    return newBuilder().header(HEADER_RETRY_COUNT, (retryCount + 1).toString()).build()
}

val Request.path
    get() = url.encodedPath

const val TRANSFER_BLOCK_SIZE = 8192L
