/*
 * Categories of directory-level failure carried by SignedDirectoryError's type property.
 */
package com.fennevik.sqoolcommon.security

enum class SignedDirectoryErrorType {
    SignatureFilesMissing,
    BadSignature,
    NoSignedFiles,
    FileError
}
