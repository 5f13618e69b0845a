/*
 * Keeps only a payload's size and parsed digest, built directly or from a Payload.
 */
package com.selbenor.devicemanager.model

import com.fennevik.common.utils.Digest

data class PayloadData(
    val size: Int,
    val digest: Digest
) {
    constructor(payload: Payload): this(payload.size, payload.getDigestObject())
}
