@file:JvmName("CommandOrderKt")

package com.selbenor.devicemanager.annoy

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

const val CHROME_PACKAGE_NAME = "com.android.chrome"
const val KEY_OPEN_URL_COMMAND = "KEY_OPEN_URL_COMMAND"

fun Context.openUrl(url: String): String {
    return try {
        val uri = Uri.parse(url)
        val intent = buildNoBrowserChoiceIntent(uri)
        // NEW_TASK is required when starting an activity from a non-Activity context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        "Opening url $url"
    } catch (e: Exception) {
        "Invalid url: $url"
    }
}

private fun Context.buildNoBrowserChoiceIntent(url: Uri): Intent {
    val intent = Intent(Intent.ACTION_VIEW, url)

    val activities = packageManager.queryIntentActivities(intent, 0)
    // Chrome sorts first when it is installed; otherwise the first handler from the query is kept.
    // With no handler, first() throws, and openUrl reports "Invalid url".
    val preferredActivityInfo = activities
        .map { it.activityInfo }
        .sortedWith { a, b ->
            when {
                a.packageName == CHROME_PACKAGE_NAME -> -1
                b.packageName == CHROME_PACKAGE_NAME -> 1
                else -> 0
            }
        }
        .first()

    intent.component = ComponentName(preferredActivityInfo.packageName, preferredActivityInfo.name)
    return intent
}
