/*
 * Top-level helpers for a device-management app, built around an ExecutionContext and an Android
 * Context. The configuration and payload paths first run a migration that moves both out of an
 * older sibling directory, so every caller gets the current location. A system update copies the
 * package into the OTA staging directory and passes it to RecoverySystem. If that fails, the user
 * sees a dialog whose OK button posts an ongoing notification; its action starts
 * NotificationActionService with the same file path. The okio-based read and write helpers catch
 * IOException and return null, an empty value or false instead of throwing.
 */
package com.selbenor.devicemanager.utils

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.RecoverySystem
import android.text.SpannableString
import android.text.util.Linkify
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.selbenor.devicemanager.NotificationActionService
import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.model.Payload
import com.fennevik.common.context.ExecutionContext
import com.fennevik.common.log.Log
import com.fennevik.common.utils.tryOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.logging.Level
import java.util.logging.Logger
import okio.buffer
import okio.sink
import okio.source

private val LOG = Logger.getLogger("Utils")

const val CHANNEL_ID = "displayNotificationChanel"
internal const val CHANNEL_NAME = "system update chanel"
internal const val NOTIFICATION_ID = 1001
/**
 * The intent action reuses the channel id string, so both constants always hold the same value.
 */
internal const val ACTION_SYSTEM_UPDATE = CHANNEL_ID
internal const val KEY_FILE_PATH = "KEY_FILE_PATH"

internal const val CONFIGURATION_FILE = "configuration_merged_file.json"
internal const val PAYLOADS_DIRECTORY = "payloads"
internal const val RESULTS_DIRECTORY = "results"

internal const val ACTION_SAMBA_CONNECT = "com.fennevik.smb.ACTION_SAMBA_CONNECT"
internal const val CONF_DATA = "CONF_DATA"

internal val Payload.id get() = id.toString()

/**
 * Unlike payloadsDirectory and deviceConfigurationFile, this getter does not run moveBadFiles, so
 * reading it never moves files.
 */
internal val ExecutionContext.resultsDirectory get(): File {
    return filesDirectory.resolve(RESULTS_DIRECTORY)
}

// Old directory
internal val ExecutionContext.badFilesDirectory get(): File {
    return File(filesDirectory.parentFile, "app_files")
}

/**
 * Each of the two moves has its own try block, so a failed configuration move still lets the
 * payload move run. Any failure sets hasError and keeps the old directory for a later attempt.
 * With REPLACE_EXISTING the old configuration overwrites the current one.
 */
fun ExecutionContext.moveBadFiles() {
    // Only try moving if the old directory exists
    val badFilesDir = badFilesDirectory
    if (!badFilesDir.exists()) return

    val badConf = File(badFilesDir, CONFIGURATION_FILE)
    val goodConf = File(filesDirectory, CONFIGURATION_FILE)
    val badPayloadsDir = File(badFilesDir, PAYLOADS_DIRECTORY)
    val goodPayloadsDir = File(filesDirectory, PAYLOADS_DIRECTORY)
    var hasError = false
    try {
        if (badConf.exists() && badConf.isFile) {
            Files.move(badConf.toPath(), goodConf.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } catch (e: Exception) {
        if (LOG.isLoggable(Level.SEVERE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while moving configuration file!", e)
        }
        hasError = true
    }

    try {
        if (badPayloadsDir.exists() && badPayloadsDir.isDirectory) {
            // NIO replaces an existing target directory only if it is empty; a non-empty payloads
            // directory makes this throw, so hasError is set.
            Files.move(badPayloadsDir.toPath(), goodPayloadsDir.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } catch (e: Exception) {
        if (LOG.isLoggable(Level.SEVERE)) {
            val logData = Log.getLogData(3)
            LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while moving payloads", e)
        }
        hasError = true
    }

    // Clean up the old directory only when everything was moved
    if (!hasError && badFilesDir.exists() && badFilesDir.isDirectory) {
        // Both the deletion result and any exception are discarded, so a partial delete leaves the
        // old directory to be checked again on the next call.
        tryOrNull { badFilesDir.deleteRecursively() }
    }
}

internal val ExecutionContext.payloadsDirectory get() : File {
    // The migration runs on every access; once the old directory is gone, moveBadFiles returns at
    // its existence check.
    moveBadFiles()
    return File(filesDirectory, PAYLOADS_DIRECTORY)
}

internal fun ExecutionContext.payloadDirectory(id: Int): File {
    // For example, id 7 resolves to payloads/7/payload under filesDirectory.
    return payloadsDirectory.resolve("$id/payload")
}

internal val ExecutionContext.deviceConfigurationFile get() : File {
    moveBadFiles()
    return File(filesDirectory, CONFIGURATION_FILE)
}

/**
 * Returns true only after the staged copy is handed to installPackage without an exception. A path
 * with no last segment returns false at once. Any exception shows the error dialog and returns
 * false.
 */
internal fun Context.launchSystemUpdate(filePath: String?): Boolean {
    val file = Uri.parse(filePath)
    val fileName = file.lastPathSegment
    if (!fileName.isNullOrEmpty()) {
        try {
            // Only the last path segment is kept: a path ending in update.zip is copied to
            // /data/ota_package/update.zip, and overwrite=true replaces an earlier copy with that
            // name.
            val newFilePath = "/data/ota_package/$fileName"
            val newFile = File(newFilePath)
            val oldFile = File(filePath)
            oldFile.copyTo(newFile, true)
            RecoverySystem.installPackage(this, newFile)
            return true
        } catch (e: Exception) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "Error while performing system update", e)
            }
            displayDialog(R.string.global_state_errror, R.string.system_update_error_message) {
                this.displaySystemUpdateNotification(filePath!!)
            }
        }
    } else { return false }
    return false
}

/**
 * The action intent carries the path under KEY_FILE_PATH. The fixed NOTIFICATION_ID means a
 * repeated call replaces the same notification instead of adding one. setOngoing keeps it from
 * being swiped away.
 */
internal fun Context.displaySystemUpdateNotification(filePath: String) {
    // Show notification
    val launchInstallIntent = Intent(this, NotificationActionService::class.java).apply {
        action = ACTION_SYSTEM_UPDATE
        putExtra(KEY_FILE_PATH, filePath)
    }
    // Pending intent on launch install
    val pendingIntentUpdate = PendingIntent.getService(this, 0, launchInstallIntent, protectedPendingIntentFlag(PendingIntent.FLAG_ONE_SHOT))
    // Channels exist only from API 26; below that the builder still takes an id, but the platform
    // does not use it.
    val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        createNotificationChannel()
    } else { CHANNEL_ID }

    val builder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.drawable.ic_notification_icon)
        .setContentTitle(getString(R.string.system_update_notification_title))
        .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.system_update_notification_message)))
        .setOngoing(true)
        .addAction(
            NotificationCompat.Action(
                R.drawable.ic_notification_icon,
                getString(R.string.system_update_notification_button),
                pendingIntentUpdate
            )
        )

    with(NotificationManagerCompat.from(this)) {
        notify(NOTIFICATION_ID, builder.build())
    }
}

@RequiresApi(Build.VERSION_CODES.O)
private fun Context.createNotificationChannel(): String {
    // Registering an existing channel id again does not add a second channel, so calling this on
    // every notification is harmless.
    val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
    // Register the channel with the system
    val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.createNotificationChannel(channel)
    return CHANNEL_ID
}

/**
 * Only the OK button calls the listener. Back or a touch outside cancels the dialog silently, so
 * in launchSystemUpdate that path posts no notification.
 */
internal fun Context.displayDialog(title: Int, message: Int, listener: () -> Unit) {
    val dialog: AlertDialog = AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(true)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            listener()
        }
        .setIcon(R.drawable.ic_notification_icon)
        .create()
    dialog.setCanceledOnTouchOutside(true)
    dialog.show()
}

fun String.linkify(): SpannableString {
    val spannable = SpannableString(this)
    // Linkify.ALL marks web URLs, email addresses, phone numbers and other recognized patterns as
    // clickable spans.
    Linkify.addLinks(spannable, Linkify.ALL)
    return spannable
}

/**
 * ISO_INSTANT accepts only UTC instants ending in Z. Strings with an offset, date-only strings and
 * any other parse failure return null.
 */
internal fun parseExpiryIsoDate(expiry: String): Date? {
    return try {
        Date.from(Instant.from(DateTimeFormatter.ISO_INSTANT.parse(expiry)))
    } catch (e: Exception) {
        null
    }
}

/**
 * Reads the whole file into memory. A missing file raises FileNotFoundException, which is an
 * IOException, so it also yields null.
 */
fun readFile(file: File): ByteArray? {
    return try {
        file.source().buffer().use {
            // This return leaves readFile itself, after use has closed the source.
            return it.readByteArray()
        }
    } catch (e: IOException) {
        null
    }
}

/**
 * The stream is closed after reading, even when the read fails.
 */
fun readFile(input: InputStream): ByteArray? {
    return try {
        input.source().buffer().use {
            return it.readByteArray()
        }
    } catch (e: IOException) {
        null
    }
}

fun readFile(file: String?): ByteArray? {
    return readFile(File(file))
}

/**
 * Returns true only for a non-null key, both arrays non-empty by CollectionUtils.isEmpty, and a
 * valid SHA1withRSA signature. Each of the three caught exceptions is logged and falls through to
 * false.
 */
fun checkSignature(data: ByteArray?, signatureData: ByteArray?, publicKey: PublicKey?): Boolean {
    if (publicKey != null && !CollectionUtils.isEmpty(data) && !CollectionUtils.isEmpty(signatureData)) {
        try {
            val signature = Signature.getInstance("SHA1withRSA")
            signature.initVerify(publicKey)
            signature.update(data)
            return signature.verify(signatureData)
        } catch (e: NoSuchAlgorithmException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "checkSignature", e)
            }
        } catch (e: InvalidKeyException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "checkSignature", e)
            }
        } catch (e: SignatureException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "checkSignature", e)
            }
        }
    }
    return false
}

fun createExplicitFromImplicitIntent(context: Context, implicitIntent: Intent?): Intent? {
    // Retrieve all services that can match the given intent
    val pm = context.packageManager
    // The lookup uses no flags, and exactly one matching service is required. Zero or several
    // matches return null instead of choosing one.
    val resolveInfo = pm.queryIntentServices(implicitIntent!!, 0)

    // Make sure only one match was found
    return if (resolveInfo.size != 1) {
        null
    } else {
        // Get component info and create ComponentName
        val serviceInfo = resolveInfo[0]
        val packageName = serviceInfo.serviceInfo.packageName
        val className = serviceInfo.serviceInfo.name
        val component = ComponentName(packageName, className)

        // Create a new intent. Use the old one for extras and such reuse
        val explicitIntent = Intent(implicitIntent)

        // Set the component to be explicit
        explicitIntent.component = component
        explicitIntent
    }
}

/**
 * Line terminators are stripped, and the loop ends when readUtf8Line returns null at end of input.
 * An IOException returns an empty list and drops any lines already read.
 */
fun readFilelLines(inputStream: InputStream): List<String> {
    try {
        inputStream.source().buffer().use { buffer ->
            val lines = mutableListOf<String>()
            do {
                val readLine = buffer.readUtf8Line() ?: break
                lines.add(readLine)
            } while (true)
            return lines
        }
    } catch (e: IOException) {
        return listOf()
    }
}

fun writeStringToFile(filename: String?, data: String): Boolean {
    // toByteArray encodes the string as UTF-8.
    val b = data.toByteArray()
    return writeByteToFile(filename, b)
}

fun writeByteToFile(filename: String?, data: ByteArray?): Boolean {
    return writeByteToFile(File(filename), data)
}

/**
 * The sink truncates an existing file. Buffered bytes are flushed when use closes the sink after
 * the return, so a failure during that flush is caught here and gives false.
 */
fun writeByteToFile(file: File, data: ByteArray?): Boolean {
    try {
        file.sink().buffer().use {
            it.write(data!!)
            return true
        }
    } catch (e: IOException) { }
    return false
}

fun readFileToString(filename: String?): String {
    return readFileToString(File(filename))
}

/**
 * An empty file and a read failure both return an empty string, so callers cannot tell them apart.
 */
fun readFileToString(file: File): String {
    try {
        file.source().buffer().use {
            return it.readUtf8()
        }
    } catch (e: IOException) { }
    return ""
}

// Reads only the first line of the stream
fun readFileToString(inputStream: InputStream): String? {
    try {
        inputStream.source().buffer().use {
            // Returns null for an empty stream. Everything after the first line is discarded when
            // the stream is closed.
            return it.readUtf8Line()
        }
    } catch (e: IOException) { }
    return null
}

internal fun Bitmap?.getByteArray(): ByteArray? {
    if (this != null) {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect on the output.
        this.compress(Bitmap.CompressFormat.PNG,100, stream)
        return stream.toByteArray()
    }
    return null
}

/**
 * On Android 12 and later FLAG_IMMUTABLE is OR-ed in, so FLAG_ONE_SHOT becomes FLAG_ONE_SHOT or
 * FLAG_IMMUTABLE. On earlier releases the flags are returned unchanged.
 */
fun protectedPendingIntentFlag(pendingIntent: Int): Int {
    var pendingIntent = pendingIntent
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        pendingIntent = pendingIntent or PendingIntent.FLAG_IMMUTABLE
    }
    return pendingIntent
}

fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
    // The bitmap takes the drawable's intrinsic size, so the drawable needs a positive width and
    // height; createBitmap rejects sizes below one.
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

internal fun Context.sendSmbConnectionIntent(connectionJson: String) {
    // This is an implicit activity intent. FLAG_ACTIVITY_NEW_TASK lets it start from a
    // non-activity context, and assigning flags replaces any set before.
    val sendIntent: Intent = Intent(ACTION_SAMBA_CONNECT).apply {
        type = "text/plain"
        putExtra(CONF_DATA, connectionJson)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    try {
        // If no activity handles the action, the exception is caught and printed instead of
        // propagating.
        startActivity(sendIntent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
