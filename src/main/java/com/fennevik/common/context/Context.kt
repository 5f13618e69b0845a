/*
 * Resolves a string to the Platform whose hash equals it, falling back to OTHER.
 */
package com.fennevik.common.context

val String.platform
    get() = when (this) {
        Platform.V3_0.hash -> Platform.V3_0
        Platform.V4_0.hash -> Platform.V4_0
        Platform.V4_1.hash -> Platform.V4_1
        else -> Platform.OTHER
    }
