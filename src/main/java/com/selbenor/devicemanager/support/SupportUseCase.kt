/*
 * Reads support settings and writes device logs to a file in the public Downloads directory. At
 * construction it reads the device id from global settings and deciphers it. getSupportCode
 * deciphers a code stored in the default shared preferences. extractLogs moves to the IO
 * dispatcher, names the file from the device id and the current instant, and writes the
 * repository's log text into it.
 */
package com.selbenor.devicemanager.support

import android.content.Context
import android.os.Environment
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.fennevik.sqoolcommon.security.OpenSSLUtils
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SupportUseCase(
    context: Context,
    private val supportRepository: SupportRepository,
) {

    private var preferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val deviceId: String? =
        Settings.Global.getString(context.contentResolver, "selbenor_device_id")
            ?.let { OpenSSLUtils.decypher(it, "YOUR_DECRYPTION_KEY") }

    private val parentDirectory: File? =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    fun getSupportCode(): String {
        val supportCode = preferences.getString("KEY_SUPPORT_CODE", "")

        // A missing or empty stored code returns a fixed default rather than being deciphered.
        if (supportCode.isNullOrEmpty())
            return "060607"

        return OpenSSLUtils.decypher(supportCode, "YOUR_DECRYPTION_KEY")!!
    }

    suspend fun extractLogs() {
        withContext(Dispatchers.IO) {
            // If there is no Downloads directory, the call returns without writing anything.
            val parentDirectoryPath = parentDirectory?.absolutePath ?: return@withContext

            val currentDate = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
            val fileName = "$deviceId-$currentDate.log"

            // The ISO timestamp contains colons, which are replaced to keep a valid file name
            File(parentDirectoryPath, fileName.replace(":", "-")).writeText(
                text = supportRepository.getDeviceLogs(),
            )
        }
    }
}
