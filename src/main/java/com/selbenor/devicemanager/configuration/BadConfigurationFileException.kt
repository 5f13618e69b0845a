/*
 * An unchecked exception, internal to this module, that carries only a message.
 */
package com.selbenor.devicemanager.configuration

internal class BadConfigurationFileException(message: String) : RuntimeException(message)
