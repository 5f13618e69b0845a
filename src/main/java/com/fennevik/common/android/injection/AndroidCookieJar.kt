/*
 * Bridges OkHttp's cookie handling to the WebView CookieManager singleton, so HTTP calls and
 * WebViews share one cookie store. Requests read the stored header string and parse it into Cookie
 * objects, while responses write each cookie back as a header string. Helper methods set, blank
 * out, clear or look up single values by key.
 */
package com.fennevik.common.android.injection

import android.webkit.CookieManager
import com.fennevik.common.injection.CommonCookieJar
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Cookie
import okhttp3.HttpUrl

class AndroidCookieJar : CommonCookieJar {

  private val cookieManager: CookieManager = CookieManager.getInstance()

  override fun loadForRequest(url: HttpUrl): List<Cookie> {
    val cookies = mutableListOf<Cookie>()
    // getCookie yields null when nothing is stored for the URL, and the safe-call chain then
    // returns an empty list.
    cookieManager.getCookie(url.toString())
        ?.split(";".toRegex())
        ?.dropLastWhile { it.isEmpty() }
        ?.toTypedArray()
        ?.forEach {
          // Trimming removes the space after each ';', so "a=1; b=2" gives "a=1" and "b=2".
          val parsed = Cookie.parse(url, it.trim { c -> c <= ' ' })
          // Entries that fail to parse are skipped rather than failing the request.
          if (parsed != null) cookies += parsed
          else {
            val level = Level.FINE
            // The global level is checked first, so log data is only gathered when FINE output can
            // appear.
            if (Logger.getGlobal().isLoggable(level)) {
              val logData = Log.getLogData(3)
              tryOrNull { Logger.getLogger(logData.tag) }
                  ?.takeIf { logger -> logger.isLoggable(level) }
                  ?.logp(level, logData.className, logData.toString(), "Error while parsing cookie $it", null as Throwable?)
            }
          }
        }
    return cookies
  }

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    if (cookies.isNotEmpty()) {
      val urlString = url.toString()
      // Each cookie is stored with its own setCookie call under the same URL string.
      cookies.forEach {
        cookieManager.setCookie(urlString, it.toString())
      }
    }
  }

  override fun setCookie(url: String, headerValue: String) {
    cookieManager.setCookie(url, headerValue)
  }

  override fun clearCookies() {
    cookieManager.removeAllCookie()
  }

  /**
   * Overwrites the cookie with an empty value.
   */
  override fun removeCookie(cookieUrl: String, cookieKey: String) {
    setCookie(cookieUrl, "$cookieKey=")
  }

  override fun getCookie(url: String, key: String): String? {
    val cookies = getCookies(url)
    if (cookies.isNullOrEmpty()) return null
    // The pattern accepts an optional space on either side of ';'.
    cookies.split(" ?; ?".toRegex())
        .dropLastWhile { it.isEmpty() }
        .toTypedArray()
        .forEach { token ->
          if (token.startsWith("$key="))
            token.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().apply {
              // For key "sid", "sid=abc" gives "abc". A bare "sid=" splits to just ["sid"], so the
              // search continues and may end in null.
              if (size > 1) return this[1]
            }
        }
    return null
  }

  private fun getCookies(url: String): String? = cookieManager.getCookie(url)
}
