/*
 * Wraps any Throwable as cause, unlike the HttpException-only wrappers beside it.
 */
package com.selbenor.devicemanager.authentication.models

class ConnectivityException(cause: Throwable) : Exception(cause)
