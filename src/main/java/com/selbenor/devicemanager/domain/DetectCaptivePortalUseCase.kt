/*
 * Decides whether to open a captive portal page and which address to open. Stored portal settings
 * gate the check: only when they exist and are marked available does an HTTP probe run on the IO
 * dispatcher. Only a non-204 success or redirect status yields a URI, which falls back to a fixed
 * address when the stored one is malformed.
 */
package com.selbenor.devicemanager.domain

import android.net.Uri
import android.util.Log
import android.util.Patterns
import android.webkit.URLUtil
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.authentication.models.CaptivePortal
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Detect if device connection is protected by a captive portal.
 */
class DetectCaptivePortalUseCase(private val authenticationLocalRepository: AuthenticationLocalRepository) {
    private val client: OkHttpClient = OkHttpClient()
    init {
        client.newBuilder()
            .readTimeout(MAX_REQUEST_TIMEOUT, TimeUnit.SECONDS)
            .build()
    }

    suspend fun getCaptivePortalUrlToLaunch(): Uri? {
        val captivePortal: CaptivePortal = authenticationLocalRepository.getCaptivePortal() ?: return null
        // Short-circuits, so no network probe is made when isAvailable is false.
        val isCaptive = captivePortal.isAvailable && isCaptive()
        if (!isCaptive)
            return null
        val portalUrl = when {
            // Both checks must pass. A value without an http or https scheme can match WEB_URL yet
            // fail isNetworkUrl, and then the fallback address is used.
            Patterns.WEB_URL.matcher(captivePortal.portalUrl).matches() && URLUtil.isNetworkUrl(captivePortal.portalUrl) -> captivePortal.portalUrl
            else -> FALLBACK_PORTAL_URL
        }
        return Uri.parse(portalUrl)
    }

    /**
     * Check against a given URL (based on Google services).
     * If the response code is between 200 and 399 but not 204, we consider the device is behind a captive portal
     */
    private suspend fun isCaptive(): Boolean = withContext(Dispatchers.IO) {
        try {
            val request = getRequest()
            val code = client.newCall(request).execute().code
            // A 204 means the probe reached its target unaltered. Any other 2xx or 3xx status,
            // such as 200 or 302, is read as interception, while 404 or 500 counts as not captive.
            code != 204 && code in 200..399
        } catch (e: Exception) {
            Log.e("DetectCaptivePortal", "Error checking captive portal", e)
            false
        }
    }

    private fun getRequest(): Request {
        return Request.Builder()
            .url(CHECK_URL)
            .get()
            .addHeader("cache-control", "no-cache")
            .build()
    }

    companion object {
        const val CHECK_URL = "http://www.gstatic.com/generate_204"
        const val MAX_REQUEST_TIMEOUT: Long = 10
        const val FALLBACK_PORTAL_URL = "http://www.google.fr"
    }
}
