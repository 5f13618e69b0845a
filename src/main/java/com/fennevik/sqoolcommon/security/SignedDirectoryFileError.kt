/*
 * Per-file counterpart of SignedDirectoryError: holds the file, its error type and an optional
 * cause.
 */
package com.fennevik.sqoolcommon.security

import java.io.File

class SignedDirectoryFileError(val file: File,
                               val type: SignedDirectoryFileErrorType,
                               cause: Exception? = null)
    : RuntimeException("Signed directory file error $type for file $file", cause)
