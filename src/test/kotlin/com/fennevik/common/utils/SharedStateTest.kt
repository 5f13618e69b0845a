/*
 * Runs date parsing and the in-memory cookie jar from several threads at once and expects no
 * errors or lost results.
 */
package com.fennevik.common.utils

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** What the app shares between its threads gives the same answers as when used on one. */
class SharedStateTest {

    @Test
    fun datesParsedOnSeveralThreadsAtOnceAreRight() {
        // Eight distinct timestamps, such as 2024-03-13T03:13:23Z for 3, are each parsed 500 times
        // on their own thread.
        val dates = (1..8).map { "2024-0$it-1${it}T0$it:1$it:2${it}Z" }
        val wrong = AtomicInteger()
        dates.map { date ->
            thread { repeat(500) { if (runCatching { date.parseDate.toInstant() }.getOrNull() != Instant.parse(date)) wrong.incrementAndGet() } }
        }.forEach { it.join() }
        assertEquals(0, wrong.get())
    }

    @Test
    fun theCookieJarTakesCookiesWhileItIsRead() {
        val jar = InMemoryCookieJar()
        val url = "https://school.example/".toHttpUrl()
        val failures = AtomicInteger()
        val writer = thread { repeat(3000) { jar.saveFromResponse(url, listOf(Cookie.parse(url, "c$it=v")!!)) } }
        // The reader keeps loading while the writer runs and counts any exception.
        thread { while (writer.isAlive) if (runCatching { jar.loadForRequest(url) }.isFailure) failures.incrementAndGet() }.join()
        // Cookie names c0 to c2999 all differ, so all 3000 are kept.
        assertEquals(listOf(0, 3000), listOf(failures.get(), jar.loadForRequest(url).size))
    }
}
