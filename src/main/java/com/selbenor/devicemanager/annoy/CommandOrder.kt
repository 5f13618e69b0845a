package com.selbenor.devicemanager.annoy

import android.content.Context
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
        // The verb is matched case-insensitively. An unknown verb still completes with a message
        // rather than an error.
        return when (command.command.lowercase()) {
            "open" -> Maybe.just(open(command.arguments))
            else -> Maybe.just("Unknown command ${command.command}!")
        }
    }

    private fun open(arguments: JsonObject?): String {
        // A null argument object or a missing "url" key returns this usage text and opens nothing.
        val url = arguments?.get("url")?.asString ?: return "url=... argument expected."

        if (annoyUserManager.isLocked()) {
            // This is fire-and-forget: the reply below is returned before the save finishes, and a
            // failed save is only logged.
            rxSingle { preferencesRepository.setOpenUrlCommand(url) }.doOnError {
                Log.e("CommandOrder", "Error while setOpenUrlCommand: $it")
            }.subscribe()

            return "Device is locked, command saved and will be executed on the unlock."
        }

        return context.openUrl(url)
    }
}
