/*
 * Exception that records the method, URL, status code and body text of a failed OkHttp response,
 * and toString prints them together.
 */
package com.fennevik.common.services

import okhttp3.Response

internal class HttpErrorException(response: Response) : Exception(response.message) {

  val method = response.request.method
  val url = response.request.url.toString()
  val code = response.code
  /**
   * This reads the response body during construction, and an OkHttp body can only be read once.
   */
  val body = response.body?.string()

  override fun toString(): String {
    return ("HTTP error $code on $method $url (body size ${body?.length} ): $message\n$body")
  }

}
