/*
 * Gson-mapped error payload with an optional error code and description.
 */
package com.selbenor.devicemanager.authentication

import com.google.gson.annotations.SerializedName

data class HandleableError(
	@SerializedName("error")
	val error: String?,

	@SerializedName("error_description")
	val errorDescription: String?
)
