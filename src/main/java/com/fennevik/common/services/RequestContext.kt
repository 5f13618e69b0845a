/*
 * Holds the state of one request while it streams into destination. Progress goes to the Rx
 * emitter, and the last error and status code are recorded. shouldRetry combines these to decide
 * whether another attempt is allowed. After the first progress report, hasEmitted stays true and
 * retries stop. setCall links disposal of the subscriber to cancelling the OkHttp call, so it only
 * has an effect once the call exists.
 */
package com.fennevik.common.services

import com.fennevik.common.log.Log
import io.reactivex.ObservableEmitter
import java.net.UnknownHostException
import java.util.logging.Level
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.Call
import okhttp3.Request
import okio.BufferedSink

open class RequestContext(
  var request: Request,
  val observer: ObservableEmitter<RequestProgress>,
  val destination: BufferedSink,
  val expectedMD5: String? = null,
  var lastError: Exception? = null,
  var responseCode: Int = 200,
  var hasEmitted: Boolean = false
) {

  companion object {
    const val MAX_RETRIES = 2
    /**
     * Codes 400 to 404 count as permanent, while codes outside this list, such as 500, can still
     * be retried.
     */
    val noRetryResponseCodes = listOf(400, 401, 402, 403, 404)
  }

  // A retry is only possible while nothing has been emitted to the client
  val shouldRetry: Boolean
    get() = when {
      hasEmitted                      -> false
      // Hash mismatches, TLS failures, unresolved hosts and unexpected lengths are all treated as
      // permanent.
      lastError is RequestHashException     -> false
      lastError is SSLHandshakeException    -> false
      lastError is UnknownHostException     -> false
      lastError is SSLException             -> false
      lastError is SSLPeerUnverifiedException -> false
      lastError is UnexpectedLengthException -> false
      responseCode in noRetryResponseCodes  -> false
      // With MAX_RETRIES at 2, a retryCount of 2 ends the retries.
      request.retryCount >= MAX_RETRIES     -> false
      else                                  -> true
    }

  fun progress(
    current: Long,
    total: Long,
    direction: RequestProgress.Direction = RequestProgress.Direction.DOWNLOAD,
    responseHeaders: Map<String, String>? = null
  ) {
    // This is set before emitting, so a failure after partial data has reached the client is never
    // retried.
    hasEmitted = true

    Log.log(Level.FINER) {
      "Emitting progress on ${request.path}: $direction $current / $total"
    }

    observer.onNext(RequestProgress(current, total, direction, responseHeaders))
  }

  fun isDisposed(): Boolean {
    return observer.isDisposed
  }

  open fun onComplete() {
    observer.onComplete()
  }

  open fun onError(e: Exception) {
    // tryOnError does not throw when the emitter is already disposed, and a caller that has gone
    // away gets no error.
    observer.tryOnError(e)
  }

  open fun setCall(call: Call) {
    // This runs when the subscriber disposes, and it replaces any cancellable set earlier.
    observer.setCancellable {
      val logger = RequestPerformer.LOG
      if (logger.isLoggable(Level.FINE)) {
        val logData = Log.getLogData(3)
        logger.logp(Level.FINE, logData.className, logData.toString(),
          "Download of resource ${request.path} disposed", null as Throwable?)
      }

      call.cancel()
    }
  }

  /**
   * Destructuring covers only the first six properties, so hasEmitted is left out.
   */
  operator fun component1(): Request = request

  operator fun component2(): ObservableEmitter<RequestProgress> = observer

  operator fun component3(): BufferedSink = destination

  operator fun component4(): String? = expectedMD5

  operator fun component5(): Exception? = lastError

  operator fun component6(): Int = responseCode

}
