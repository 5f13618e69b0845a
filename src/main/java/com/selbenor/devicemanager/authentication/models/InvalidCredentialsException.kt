/*
 * Wraps a Retrofit HttpException as cause so credential failures can be caught separately.
 */
package com.selbenor.devicemanager.authentication.models

import retrofit2.HttpException

class InvalidCredentialsException(cause: HttpException) : Exception(cause)
