/*
 * Handles the "order" command: handleCommand dispatches on the sub-command, and "open" reads a url
 * argument and either launches it now or, when the user manager reports the device locked, saves
 * it to preferences for later. Launching goes through openUrl, which finds the ACTION_VIEW
 * handlers and pins the intent to one of them, preferring Chrome. Every outcome, errors included,
 * is returned to the caller as a string in a Maybe.
 */
package com.selbenor.devicemanager.annoy

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.gson.JsonObject
import com.selbenor.devicemanager.data.PreferencesRepository
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import io.reactivex.Maybe
import kotlinx.coroutines.rx2.rxSingle

class CommandOrder(
    private val annoyUserManager: AnnoyUserManager,
    private val context: Context,
    private val preferencesRepository: PreferencesRepository,
) : CommandHandler {

    override val command = "order"

    override fun handleCommand(command: Command): Maybe<*> {
        // Matching ignores case, so "OPEN" reaches open, while the unknown-command reply echoes
        // the original spelling.
        return when (command.command.lowercase()) {
            "open" -> Maybe.just(open(command.arguments))
            else -> Maybe.just("Unknown command ${command.command}!")
        }
    }

    private fun open(arguments: JsonObject?): String {
        // A null arguments object or a missing url key yields this hint text instead of an
        // exception.
        val url = arguments?.get("url")?.asString ?: return "url=... argument expected."

        if (annoyUserManager.isLocked()) {
            // The save is fire-and-forget: the reply below is returned before the write completes,
            // and a failure is only logged.
            rxSingle { preferencesRepository.setOpenUrlCommand(url) }.doOnError {
                Log.e("CommandOrder", "Error while setOpenUrlCommand: $it")
            }.subscribe()

            return "Device is locked, command saved and will be executed on the unlock."
        }

        return context.openUrl(url)
    }
}

const val CHROME_PACKAGE_NAME = "com.android.chrome"
const val KEY_OPEN_URL_COMMAND = "KEY_OPEN_URL_COMMAND"

fun Context.openUrl(url: String): String {
    // Any exception from parsing, resolving or starting the activity becomes an "Invalid url"
    // reply, so callers never see an exception.
    return try {
        val uri = Uri.parse(url)
        val intent = buildNoBrowserChoiceIntent(uri)
        // Starting an activity from a Context that may not be an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        "Opening url $url"
    } catch (e: Exception) {
        "Invalid url: $url"
    }
}

private fun Context.buildNoBrowserChoiceIntent(url: Uri): Intent {
    val intent = Intent(Intent.ACTION_VIEW, url)

    // When no app handles the URL, first() below throws, and openUrl reports that as an invalid
    // url.
    val activities = packageManager.queryIntentActivities(intent, 0)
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

    // An explicit component opens that activity directly with no chooser.
    intent.component = ComponentName(preferredActivityInfo.packageName, preferredActivityInfo.name)
    return intent
}
