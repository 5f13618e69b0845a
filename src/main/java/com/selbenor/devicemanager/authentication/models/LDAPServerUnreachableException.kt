/*
 * Wraps any Throwable as cause, keeping the underlying failure for whoever catches it.
 */
package com.selbenor.devicemanager.authentication.models

class LDAPServerUnreachableException(cause: Throwable) : Exception(cause)
