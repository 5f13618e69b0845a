/*
 * OkHttp request body that writes nothing itself. writeTo passes the body and the sink to a
 * Delegate, and the Delegate decides what gets written. The optional requestContext travels with
 * the body, so the Delegate can reach it through the body it receives.
 */
package com.fennevik.common.services

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.BufferedSource

class DelegateRequestBody internal constructor(

  private val delegate: Delegate,
  internal val source: BufferedSource,
  internal val contentLength: Long = -1L,
  internal val contentType: String = "application/octet-stream"

) : RequestBody() {

  var requestContext: RequestContext? = null

  override fun contentType(): MediaType? {
    // Returns null when the string is not a valid media type.
    return contentType.toMediaTypeOrNull()
  }

  override fun contentLength(): Long {
    return contentLength
  }

  override fun writeTo(sink: BufferedSink) {
    delegate.writeBodyTo(this, sink)
  }

  internal interface Delegate {

    fun writeBodyTo(body: DelegateRequestBody, destination: BufferedSink)

  }
}
