/*
 * Wraps a Retrofit HttpException as cause, keeping the HTTP failure available to handlers.
 */
package com.selbenor.devicemanager.authentication.models

import retrofit2.HttpException

class AccountNotFullySetupException(cause: HttpException) : Exception(cause)
