/*
 * Unchecked exception with a message and an optional underlying cause.
 */
package com.fennevik.firstinstall

class InstallationStateException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
