/*
 * Keeps OkHttp cookies in a process-local set. Responses feed cookies in through saveFromResponse.
 * Requests read back the unexpired ones whose domain and path match the URL. The string-based set,
 * get and remove helpers parse the URL and then find cookies by name through that same request
 * filter. Expired cookies are pruned only while loadForRequest walks the set.
 */
package com.fennevik.common.utils

import com.fennevik.common.injection.CommonCookieJar
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Cookies are keyed by name, domain, path, secure and hostOnly, so a later cookie with the same
 * key replaces the earlier one. Calls made at the same time take turns on the one set.
 */
class InMemoryCookieJar : CommonCookieJar {
    /**
     * Entries are wrapped so that set membership follows the five fields compared in
     * IdentifiableCookie.equals.
     */
    private val cookies = HashSet<IdentifiableCookie>()

    @Synchronized
    private fun addAll(newCookies: Collection<Cookie>) {
        for (cookie in IdentifiableCookie.decorateAll(newCookies)) {
            // HashSet.add keeps an existing equal element, so without this removal the old value
            // and expiry would stay in place of the new cookie.
            cookies.remove(cookie)
            cookies.add(cookie)
        }
    }

    /**
     * Returns the first cookie named cookieKey that loadForRequest would send to url. An empty
     * argument or an unparseable URL gives null, and the lookup also drops any expired cookies it
     * passes.
     */
    private operator fun get(url: String, cookieKey: String): Cookie? {
        var cookie: Cookie? = null
        if (url.isNotEmpty() && cookieKey.isNotEmpty()) {
            url.toHttpUrlOrNull()?.let {
                val cookies = loadForRequest(it)
                if (cookies.isNotEmpty()) {
                    for (c in cookies) {
                        if (cookieKey == c.name) {
                            cookie = c
                            break
                        }
                    }
                }
            }
        }

        return cookie
    }

    @Throws(CloneNotSupportedException::class)
    @Synchronized
    override fun setCookie(url: String, headerValue: String) {
        // The !! throws if url is not a parseable http or https URL, while a header that
        // Cookie.parse rejects is ignored without error.
        val httpUrl = url.toHttpUrlOrNull()!!
        Cookie.parse(httpUrl, headerValue)?.let {
            val identifiableCookie = IdentifiableCookie(it)
            cookies.remove(identifiableCookie)
            cookies.add(identifiableCookie)
        }
    }

    @Synchronized
    override fun clearCookies() {
        cookies.clear()
    }

    @Synchronized
    override fun removeCookie(cookieUrl: String, cookieKey: String) {
        get(cookieUrl, cookieKey)?.let {
            cookies.remove(IdentifiableCookie(it))
        }
    }

    override fun getCookie(url: String, key: String) = get(url, key)?.value

    /**
     * Not synchronized itself, because addAll takes the lock.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        addAll(cookies)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
        val validCookies = ArrayList<Cookie>() // Temporary list of valid cookies

        // Filter the contents of the cookie-cache
        val iterator = CookieCacheIterator(cookies)
        while (iterator.hasNext()) {
            val cookie = iterator.next()
            // Discard expired cookies
            if (isCookieExpired(cookie)) {
                // Removing through the iterator avoids modifying the set while it is being
                // iterated.
                iterator.remove()
            } else if (cookie.matches(url)) {
                validCookies.add(cookie) // Matching cookies
            }
        }

        return validCookies
    }

    /**
     * The comparison is strict, so a cookie with expiresAt 1000 checked at time 1000 is kept, and
     * at time 1001 it is removed.
     */
    private fun isCookieExpired(cookie: Cookie) =
            cookie.expiresAt < System.currentTimeMillis()

    /**
     * Value and expiry are left out of equality, so a fresh cookie for the same name, domain, path
     * and flags counts as the same entry and replaces it.
     */
    private class IdentifiableCookie internal constructor(internal val cookie: Cookie) {

        override fun equals(other: Any?): Boolean {
            if (other !is IdentifiableCookie) return false
            return other.cookie.name == cookie.name
                    && other.cookie.domain == cookie.domain
                    && other.cookie.path == cookie.path
                    && other.cookie.secure == cookie.secure
                    && other.cookie.hostOnly == cookie.hostOnly
        }

        override fun hashCode(): Int {
            var hash = 17
            hash = 31 * hash + cookie.name.hashCode()
            hash = 31 * hash + cookie.domain.hashCode()
            hash = 31 * hash + cookie.path.hashCode()
            // A flag adds 1 when false and 0 when true, which keeps the hash consistent with
            // equals.
            hash = 31 * hash + if (!cookie.secure) 1 else 0
            hash = 31 * hash + if (!cookie.hostOnly) 1 else 0
            return hash
        }

        companion object {
            internal fun decorateAll(cookies: Collection<Cookie>): List<IdentifiableCookie> {
                val cookieArrayList = ArrayList<IdentifiableCookie>(cookies.size)
                for (cookie in cookies)
                    cookieArrayList += IdentifiableCookie(cookie)
                return cookieArrayList
            }
        }
    }

    /**
     * Unwraps each stored entry to its Cookie but keeps remove on the set's own iterator, so
     * loadForRequest can prune while it reads.
     */
    private class CookieCacheIterator(cookies: MutableSet<IdentifiableCookie>) : Iterator<Cookie> {
        private val iterator = cookies.iterator()

        override fun hasNext() = iterator.hasNext()

        override fun next() = iterator.next().cookie

        fun remove() {
            iterator.remove()
        }
    }
}
