/*
 * A plain exception that carries only a message and keeps no cause.
 */
package com.selbenor.devicemanager.authentication.models

class AssociationExceptionError(message: String) : Exception(message)
