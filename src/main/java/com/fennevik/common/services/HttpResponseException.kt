/*
 * IOException that carries an HTTP status code and an optional parsed response.
 */
package com.fennevik.common.services

import java.io.IOException

class HttpResponseException @JvmOverloads constructor(
        val code: Int,
        message: String,
        val parsedResponse: Any? = null)
  : IOException(message) {

  companion object {
    fun isUnauthorized(e: Throwable?): Boolean {
      // Both bounds are exclusive, so this is true only for codes 401, 402 and 403.
      return e != null && e is HttpResponseException && (e.code > 400 && e.code < 404)
    }
  }

}
