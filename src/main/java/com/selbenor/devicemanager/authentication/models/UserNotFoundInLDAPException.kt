/*
 * Plain Exception subclass that carries only a message, with no cause or extra fields.
 */
package com.selbenor.devicemanager.authentication.models

class UserNotFoundInLDAPException(message: String) : Exception(message)
