/*
 * Bundles per-file errors for one directory; the message lists each file with its type, one per
 * line.
 */
package com.fennevik.sqoolcommon.security

import java.io.File

class SignedDirectoryFilesError(val directory: File,
                                val errors: List<SignedDirectoryFileError>
) :RuntimeException("Signed directory file errors in $directory:\n  ${errors.joinToString("\n") { "  ${it.file}: ${it.type}" }}")
