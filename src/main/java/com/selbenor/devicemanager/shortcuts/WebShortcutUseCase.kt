/*
 * Returns icon bytes for a web shortcut, cached on disk in one file per host of the link. On a
 * cache miss it tries the given icon URL first and then a favicon URL built from the link, both
 * through a client copy limited to ten seconds per call. Any fetched bytes are written to the
 * cache; if both fetches fail, the bytes of a bundled default drawable are returned instead.
 */
package com.selbenor.devicemanager.shortcuts

import android.content.Context
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.utils.getByteArray
import java.io.File
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class WebShortcutUseCase(
    private val context: Context,
    okHttpClient: OkHttpClient
) {
    /**
     * newBuilder keeps the injected client's settings; only this copy gets the ten-second
     * whole-call limit.
     */
    private val okHttpClientWithTimeout = okHttpClient.newBuilder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Built once, when the use case is created.
     */
    private val defaultIcon = AppCompatResources.getDrawable(context, R.drawable.default_icon)
        ?.toBitmap().getByteArray()

    suspend fun getShortcutIcon(iconURL: String, webLink: String) =
        withContext(Dispatchers.IO) {
            // Icons are cached per host in the app cache directory
            val iconFile = File(context.cacheDir, "${URL(webLink).host}.png")
            if (iconFile.exists())
                iconFile.readBytes()
            else {
                var icon = fetchIcon(iconURL)
                // Fall back to the favicon service when the given icon URL fails
                if (icon == null)
                    icon = fetchIcon("https://www.google.com/s2/favicons?sz=64&domain=$webLink")
                // Only successful fetches are cached, so a failed lookup is tried again on the
                // next call.
                if (icon != null) iconFile.writeBytes(icon)
                return@withContext icon ?: defaultIcon
            }
        }


    private suspend fun fetchIcon(url: String) = withContext(Dispatchers.IO) {
        return@withContext try {
            val request = Request.Builder()
                .url(url)
                .build()

            okHttpClientWithTimeout.newCall(request).execute().use {
                // Any status other than 200 yields null, which sends the caller to its fallback.
                if (it.code != 200) {
                    return@withContext null
                }
                return@withContext it.body?.bytes()
            }
        } catch (e: Exception) {
            Log.e("WebShortcutUseCase", "Error fetching icon", e)
            null
        }
    }
}
