/*
 * Unchecked exception naming the failing directory and its error type in the message; the cause is
 * optional.
 */
package com.fennevik.sqoolcommon.security

import java.io.File

class SignedDirectoryError(val directory: File,
                           val type: SignedDirectoryErrorType,
                           cause: Exception? = null
) : RuntimeException("Signed directory error $type for directory $directory", cause)
