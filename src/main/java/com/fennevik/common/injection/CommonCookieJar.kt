package com.fennevik.common.injection

import okhttp3.CookieJar

/**
 * The cookie store of the app's HTTP clients, which the app can also read and change by URL.
 */
interface CommonCookieJar : CookieJar {
    fun setCookie(url: String, headerValue: String)
    fun clearCookies()
    fun removeCookie(cookieUrl: String, cookieKey: String)
    fun getCookie(url: String, key: String): String?
}
