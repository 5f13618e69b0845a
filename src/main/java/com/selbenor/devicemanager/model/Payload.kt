/*
 * Describes a downloadable payload by size, digest and remote URL, with an optional local URL that
 * takes precedence when it is not blank.
 */
package com.selbenor.devicemanager.model

import com.fennevik.common.utils.Digest

data class Payload(
        val id: Int,
        val name: String,
        val description: String?,
        val platform: String?,
        val digest: String,
        val size: Int,
        val url: String,
        var localUrl: String?
) {
    fun getDigestObject(): Digest {
        return Digest(digest)
    }

    /**
     * A null payload never matches; the id, name and URLs are not compared.
     */
    fun sameAs(other: Payload?): Boolean {
        return other != null && other.size == size && other.digest == digest
    }

    val valid: Boolean
        get() = url.isNotBlank() && size > 0 && digest.isNotBlank()

    fun isLocal(): Boolean {
        return localUrl?.isNotBlank() == true
    }

    /**
     * A null or blank local URL falls back to the remote one.
     */
    fun getActualUrl(): String {
        return if (isLocal()) localUrl!!
        else url
    }
}
