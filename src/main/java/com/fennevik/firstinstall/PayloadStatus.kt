/*
 * Outcomes of checking an installation unit's payload, from missing to signature failure.
 */
package com.fennevik.firstinstall

enum class PayloadStatus {
    NotExisting,
    NotVerified,
    Verified,
    SignatureError
}
