/*
 * Categories of per-file failure carried by SignedDirectoryFileError's type property.
 */
package com.fennevik.sqoolcommon.security

enum class SignedDirectoryFileErrorType {
    FileNotSigned,
    BadFileSignature,
    MissingFile,
    FileError
}
