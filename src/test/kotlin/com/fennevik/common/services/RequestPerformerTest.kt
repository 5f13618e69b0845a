/*
 * Checks RequestPerformer's retries, retry counting, event logging and MD5 checking against a
 * local HTTP server. The server's handler records each request's retry-count header. It answers
 * with the next queued status code, or with 200 and the body when the queue is empty.
 */
package com.fennevik.common.services

import com.fennevik.common.log.Event
import com.fennevik.common.log.EventLogger
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

class RequestPerformerTest {

    private val events = mutableListOf<Event>()
    private val retryCounts = mutableListOf<String?>()
    private val replies = ArrayDeque<Int>()
    /**
     * Port 0 lets the system pick a free port, which is read back when the request URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/payload") { exchange ->
            retryCounts += exchange.requestHeaders.getFirst(HEADER_RETRY_COUNT)
            val code = replies.removeFirstOrNull() ?: 200
            val body = if (code == 200) BODY.toByteArray() else "error".toByteArray()
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val performer = RequestPerformer(OkHttpClient(), object : EventLogger {
        override fun logEvent(event: Event) {
            events += event
        }
    })
    private val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/payload").build()

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun aServerErrorIsRetriedWithTheRetryCountAndTheBodyReachesTheSink() {
        replies += 500
        val sink = Buffer()

        // The expected hash is the hex MD5 of the body, so the download passes the check.
        performer.fetch(request, sink, BODY.encodeUtf8().md5().hex()).test()
            .awaitDone(10, TimeUnit.SECONDS)
            .assertComplete()

        assertEquals(BODY, sink.readUtf8())
        // The first attempt carries no retry header; the retry after the 500 sends 1.
        assertEquals(listOf(null, "1"), retryCounts)
        // Only the failed attempt is logged, with its status code.
        assertEquals("500", events.single().stringAttributes["code"])
    }

    @Test
    fun retriesStopAtTheLimitAndClientErrorsAreNotRetried() {
        replies += listOf(503, 503, 503)
        performer.fetch(request, Buffer()).test().awaitDone(10, TimeUnit.SECONDS)
            .assertError(HttpErrorException::class.java)
        // Three 503s give three attempts, with headers none, 1 and 2, after which the error is
        // passed on.
        assertEquals(listOf(null, "1", "2"), retryCounts)

        retryCounts.clear()
        replies += 404
        performer.fetch(request, Buffer()).test().awaitDone(10, TimeUnit.SECONDS)
            .assertError(HttpErrorException::class.java)
        // A 404 is requested once, with no retry.
        assertEquals(listOf<String?>(null), retryCounts)
    }

    @Test
    fun aBodyWhoseMd5DiffersIsRefusedWithoutRetry() {
        performer.fetch(request, Buffer(), "0123456789abcdef0123456789abcdef").test()
            .awaitDone(10, TimeUnit.SECONDS)
            .assertError(RequestHashException::class.java)
        // A body that doesn't match the given hash fails at once, after one request only.
        assertEquals(listOf<String?>(null), retryCounts)
    }

    private companion object {
        const val BODY = "the payload"
    }
}
