/*
 * Runs OkHttp calls asynchronously and exposes each one as an Observable of RequestProgress. fetch
 * and put build a RequestContext per subscription and pass it to performRequest, which enqueues
 * the call. For a download, onResponse streams the body into the context's sink in blocks and
 * reports progress, then checks the length and an optional MD5 before calling requestComplete and
 * onComplete. Every failure goes through manageError: a network error, a bad HTTP status, a read
 * error, or a length or hash mismatch. manageError logs an event, calls consumeError, and then
 * either re-enqueues a retried request on the same context or reports onError. Uploads report
 * progress because DelegateRequestBody calls back into writeBodyTo.
 */
package com.fennevik.common.services

import com.fennevik.common.log.Event
import com.fennevik.common.log.EventLogger
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import io.reactivex.Observable
import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.HashingSource
import okio.Source

/**
 * Subclasses can change the event name and contents, error handling, retry requests, the client
 * choice and the completion handling through the open members, without touching the transfer
 * loops.
 */
open class RequestPerformer(protected val client: OkHttpClient, private val eventLogger: EventLogger) : DelegateRequestBody.Delegate {

    companion object {
        internal val LOG: Logger = Logger.getLogger(RequestPerformer::class.java.name)
    }

    private fun logError(requestContext: RequestContext) {
        val request = requestContext.request

        val e = requestContext.lastError

        // logError is only called after manageError sets lastError, so e is set here. An
        // IOException from onFailure is recorded with code 520, while an HttpErrorException keeps
        // the stored responseCode, for example 404.
        val event = Event(errorEventName)
        if (e != null) {
            event.attribute("exception", e.javaClass.name)
        }
        // Errors other than HTTP ones have no response code
        event.attribute("code", if (e != null && e !is HttpErrorException) "520" else requestContext.responseCode.toString())
        event.attribute("method", request.method)

        // This runs after the built-in attributes are set, so a subclass can add attributes or
        // overwrite them before the event is sent.
        personalizeErrorEvent(requestContext, event)

        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Logging event $event", null as Throwable?)
        }

        eventLogger.logEvent(event)
    }

    open val errorEventName: String
        get() = "NetworkRequestError"

    open fun personalizeErrorEvent(requestContext: RequestContext, event: Event) {
        // Not used by default
    }

    open fun consumeError(context: RequestContext, e: Exception) {
        // Not used by default
    }

    /**
     * newBuilder produces a new Request, so the caller's request keeps its old retry-count header
     * and only the returned copy carries the incremented one.
     */
    open fun retryRequest(request: Request): Request {
        val retried = request.retry()
        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Retrying request on ${request.path}", null as Throwable?)
        }
        return retried
    }

    private fun manageError(context: RequestContext, e: Exception) {
        val request = context.request //it can change with retries

        if (LOG.isLoggable(Level.SEVERE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while performing request on resource ${request.path}", e)
        }

        // This must be set before logError, which reads lastError to build the event.
        context.lastError = e
        logError(context)

        consumeError(context, e)

        // A retry happens only while the context asks for one and has not been disposed. The
        // retried request replaces context.request, so the next attempt and its logs use the
        // incremented header, and it is enqueued on the same context and sink.
        if (context.shouldRetry && !context.isDisposed()) {
            context.request = retryRequest(request)

            performRequest(context)
        } else {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(), "Request on ${request.path} finished with error", null as Throwable?)
            }
            // Only this branch ends the stream with an error; while retrying, the subscriber keeps
            // waiting for the next attempt.
            context.onError(e)
        }
    }

    /**
     * A zero-length body backed by an empty Buffer, built through body() so it is written by
     * writeBodyTo like any other delegate body.
     */
    val emptyBody = body(Buffer(), 0)

    /**
     * use closes the body's source whatever the outcome. Without a context the source is copied in
     * one step. With a context it moves in reads of at most TRANSFER_BLOCK_SIZE, flushing after
     * each so progress follows bytes actually sent. For example, a 20000-byte body reports 8192,
     * 16384 and then 20000 when every read fills a block.
     */
    override fun writeBodyTo(body: DelegateRequestBody, sink: BufferedSink) {
        body.source.use { source ->
            val requestContext = body.requestContext

            if (requestContext == null) {
                sink.writeAll(source)
            } else {
                var progress: Long = 0
                try {
                    while (true) {
                        val read = source.read(sink.buffer, TRANSFER_BLOCK_SIZE)
                        if (read != -1L) {
                            progress += read
                            sink.flush()//Notify uploader

                            requestContext.progress(progress, body.contentLength, RequestProgress.Direction.UPLOAD)
                        } else /* eof */ {
                            break
                        }
                    }
                } catch (e: Exception) {
                    // Failures while writing the body end the call, which reports them once through
                    // onFailure, the same retry and error path as response failures.
                    throw e as? IOException ?: IOException(e)
                }
            }
        }
    }

    /**
     * By default every request uses the shared client; overriding this lets a subclass pick a
     * different OkHttpClient per request.
     */
    open fun clientForRequest(request: Request) = client

    /**
     * This returns right after enqueueing; results arrive later through the Callback. manageError
     * calls it again for each retry.
     */
    fun performRequest(requestContext: RequestContext) {
        val request = requestContext.request
        val sink = requestContext.destination
        val expectedMD5 = requestContext.expectedMD5

        val call = clientForRequest(request).newCall(request)

        if (LOG.isLoggable(Level.FINE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.FINE, logData.className, logData.toString(), "Enqueing call ${request.method} on ${request}", null as Throwable?)
        }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, ioe: IOException) {
                manageError(requestContext, ioe)
            }

            override fun onResponse(call: Call, response: Response) {
                requestContext.responseCode = response.code

                if (LOG.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    LOG.logp(Level.FINE, logData.className, logData.toString(), "Response fetching ${request.path} is ${response.code}", null as Throwable?)
                }

                // Only a 2xx response with a body on a live context is streamed. Any other status,
                // a missing body, or a context that is already disposed goes to manageError as an
                // HttpErrorException.
                if (response.isSuccessful && response.body != null && !requestContext.isDisposed()) {
                    // The headers are flattened once and sent with every progress report.
                    val simpleMap = response.headers.toMultimap().simpleMap

                    var exception: Exception? = null

                    //Body automatically closed
                    response.body!!.use { body ->
                        val totalSize = body.contentLength()

                        //If a md5 is present, then wrap body to check it
                        var source: Source = if (expectedMD5.isNullOrBlank()) {
                            body.source()
                        } else {
                            // HashingSource computes the digest as bytes pass through, so the data
                            // needs no second pass.
                            HashingSource.md5(body.source())
                        }

                        var progress: Long = 0
                        try {
                            while (true) {
                                // Reads land directly in the sink's buffer, and
                                // emitCompleteSegments pushes only full segments onward. The final
                                // flush is done by fetch's doOnComplete.
                                val read = source.read(sink.buffer, TRANSFER_BLOCK_SIZE)

                                // Disposal stops the read quietly; the later isDisposed check then
                                // skips both validation and completion, so nothing more is
                                // emitted.
                                if (read == -1L || requestContext.isDisposed()/* eof */) {
                                    break
                                }

                                progress += read

                                //Notify downloader. Notice we don't flush here
                                sink.emitCompleteSegments()

                                requestContext.progress(progress, totalSize, responseHeaders = simpleMap)
                            }
                        } catch (e: Exception) {
                            // The exception is kept so that manageError, which may enqueue a
                            // retry, runs outside the read loop.
                            exception = e
                        }

                        exception?.let {
                            manageError(requestContext, it)
                            return@use
                        }

                        // A contentLength of -1 (unknown) or 0 skips the size check. For example,
                        // a Content-Length of 1000 with 800 bytes read fails with
                        // UnexpectedLengthException.
                        if (!requestContext.isDisposed()) {
                            //Check size if specified in headers
                            if (totalSize > 0 && totalSize != progress) {
                                if (LOG.isLoggable(Level.FINER)) {
                                    val logData = Log.getLogData(3)
                                    LOG.logp(Level.FINER, logData.className, logData.toString(), "BAD size read on ${request.path}. Expecting $totalSize, got $progress", null as Throwable?)
                                }
                                manageError(requestContext, UnexpectedLengthException(request.path, totalSize, progress))
                                return@use
                            }

                            // source is a HashingSource only when an MD5 was given. hex() gives
                            // lowercase hex, and it is compared to expectedMD5 by exact string
                            // equality.
                            if (source is HashingSource) {
                                val s = source.hash.hex()
                                if (s != expectedMD5) {
                                    if (LOG.isLoggable(Level.FINER)) {
                                        val logData = Log.getLogData(3)
                                        LOG.logp(Level.FINER, logData.className, logData.toString(), "BAD MD5 on ${request.path}. Expecting $expectedMD5, got $s", null as Throwable?)
                                    }

                                    manageError(requestContext, RequestHashException(request.path, expectedMD5!!, s))
                                    return@use
                                }
                            }

                            if (LOG.isLoggable(Level.FINER)) {
                                val logData = Log.getLogData(3)
                                LOG.logp(Level.FINER, logData.className, logData.toString(), "Request ${request.path} done", null as Throwable?)
                            }

                            // The requestComplete hook runs before onComplete reaches subscribers.
                            requestComplete(requestContext)

                            requestContext.onComplete()
                        }
                    }
                } else {
                    manageError(requestContext, HttpErrorException(response))
                }
            }
        })

        requestContext.setCall(call)
    }

    open fun requestComplete(requestContext: RequestContext) {
        // Not used by default
    }

    /**
     * Fetches data and puts data into a sink.
     * The returned Observable will emit RequestProgress with the progress
     *
     * @param sink to be written. It receives data in chunks as the http request is running, is flushed on complete and closed when done
     */
    @JvmOverloads
    fun fetch(request: Request, sink: BufferedSink, md5: String? = null): Observable<RequestProgress> {
        // Each subscription builds a new RequestContext, so subscribing again repeats the request
        // into the same sink. doOnComplete flushes the sink only on success, and doFinally closes
        // it after success, error or disposal; both steps are wrapped in tryOrNull.
        return Observable.create<RequestProgress> { emitter -> RequestContext(request, emitter, sink, md5).let { performRequest(it) } }
                .doOnComplete {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(Level.FINE, logData.className, logData.toString(), "Flushing sink", null as Throwable?)
                    }
                    tryOrNull { sink.flush() }//Once finished downloading, flush
                }.doFinally {
                    if (LOG.isLoggable(Level.FINE)) {
                        val logData = Log.getLogData(3)
                        LOG.logp(Level.FINE, logData.className, logData.toString(), "Closing sink", null as Throwable?)
                    }
                    tryOrNull { sink.close() }
                }
    }

    /**
     * The default length of -1 is the value OkHttp's RequestBody uses for an unknown length.
     */
    fun body(source: BufferedSource, length: Long = -1, contentType: String = "application/octet-stream") : RequestBody = DelegateRequestBody(this, source, length, contentType)

    /**
     * Unlike fetch, this never flushes the sink on completion; it only closes it in doFinally.
     */
    fun put(request: Request, sink: BufferedSink): Observable<RequestProgress> {
        return Observable.create<RequestProgress> { emitter ->
            val requestContext = RequestContext(request, emitter, sink)

            val body = request.body
            // Only a DelegateRequestBody calls writeBodyTo, so only that kind of body reports
            // upload progress; other bodies are sent with no progress updates.
            if (body is DelegateRequestBody) {
                body.requestContext = requestContext
            }

            performRequest(requestContext)
        }.doFinally { tryOrNull { sink.close() } }
    }
}

/**
 * This header carries the attempt count between retries and is sent to the server with each
 * retried request.
 */
const val HEADER_RETRY_COUNT = "X-Fennevik-RetryCount"
const val CONTENT_TYPE_DEFAULT = "application/octet-stream"

// Keeps only the last value of each header
val Map<String, List<String>>?.simpleMap: Map<String, String>
    get() = (this ?: mapOf()).map { it.key to it.value.lastOrNull().orEmpty() }.toMap()

/**
 * A missing header counts as 0, and a non-numeric value makes toInt throw NumberFormatException.
 */
val Request.retryCount
    get() = header(HEADER_RETRY_COUNT)?.toInt() ?: 0

/**
 * A request that was never retried reads 0 and leaves here with the header set to "1"; retrying
 * that request gives "2".
 */
fun Request.retry(): Request {
    return newBuilder().header(HEADER_RETRY_COUNT, (retryCount + 1).toString()).build()
}

/**
 * encodedPath keeps percent-encoding, for example "/a%20b". Here it is used only in logs and
 * exception arguments.
 */
val Request.path
    get() = url.encodedPath

/**
 * This is the upper bound on bytes per read in both the upload and download loops, and it equals
 * okio's segment size.
 */
const val TRANSFER_BLOCK_SIZE = 8192L
