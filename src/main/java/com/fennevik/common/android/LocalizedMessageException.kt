/*
 * Exception that carries only a message string and no additional state.
 */
package com.fennevik.common.android

class LocalizedMessageException(message: String) : Exception(message)
