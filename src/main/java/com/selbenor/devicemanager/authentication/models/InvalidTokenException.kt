/*
 * The message joins both raw values with " - ", and a null prints as null, for example "null -
 * null".
 */
package com.selbenor.devicemanager.authentication.models

class InvalidTokenException(val rawCode: String?, val rawMessage: String?) : Exception("$rawCode - $rawMessage")
