/*
 * Keeps the launcher database's shortcuts and authentication widget in line with a list of
 * shortcuts from the server. checkIfRearrangeShortcutsNeeded compares the cleaned-up list with
 * what the database holds and with the positions saved in the shortcuts repository. When it
 * returns true, rearrangeShortcuts removes all shortcuts, places the widget at position 0, 1 if
 * authentication is configured, and re-adds each app or web shortcut. Positions returned while
 * adding are collected in displayedShortcuts and saved, and later checks read them back. A mutex
 * keeps the check and the rebuild from running at the same time, and the Cursor extensions find
 * the first row whose intent column contains a given string.
 */
package com.selbenor.devicemanager.utils

import android.database.Cursor
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.selbenor.devicemanager.authentication.AuthenticationWidget
import com.selbenor.devicemanager.authentication.data.AuthenticationLocalRepository
import com.selbenor.devicemanager.shortcuts.LauncherDatabaseHelper
import com.selbenor.devicemanager.shortcuts.LocalShortcutInfo
import com.selbenor.devicemanager.shortcuts.ShortcutInfo
import com.selbenor.devicemanager.shortcuts.ShortcutsRepository
import com.selbenor.devicemanager.shortcuts.WebShortcutUseCase
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import com.fennevik.sqoolcommon.util.digest
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Because of the ^ anchor, this matches only strings that start with "http" or "#Intent;". For
 * example, "com.example.app" gives false from isIntent, so withComponent searches for
 * "component=com.example.app" instead.
 */
val INTENT_REX = "^(http|#Intent;)".toRegex()
fun String.isIntent() = INTENT_REX.containsMatchIn(this)

/**
 * Walks the cursor from its first row and hands the first row whose intent column contains the
 * search text, ignoring case, to block. It returns block's result without looking further, even
 * when that result is null. use closes the cursor on every path, including the early return, and a
 * null cursor, an empty one or no match gives null.
 */
fun <T> Cursor?.withComponent(packageName: String, block: (Cursor) -> T?): T? {
    return this?.use { cursor ->
        // Plain package names are matched against the "component=" part of the stored intent
        val newPackageName = if (!packageName.isIntent()) {
            "component=$packageName"
        } else packageName

        if (cursor.moveToFirst()) {
            do {
                val intentString = cursor.getString(cursor.getColumnIndex("intent"))

                if (intentString != null && intentString.contains(newPackageName, true)) {
                    return block(cursor)
                }
            } while (cursor.moveToNext())
        }

        return null
    }
}

/**
 * Same scan as withComponent, but intentString is matched as given, with no "component=" prefix
 * added.
 */
fun <T> Cursor?.withIntent(intentString: String, block: (Cursor) -> T?): T? {
    return this?.use { cursor ->
        if (cursor.moveToFirst()) {
            do {
                val rowIntentString = cursor.getString(cursor.getColumnIndex("intent"))

                if (rowIntentString != null && rowIntentString.contains(intentString, true)) {
                    return block(cursor)
                }
            } while (cursor.moveToNext())
        }

        return null
    }
}
/**
 * Width and height of the authentication widget, used both when clearing space and when adding the
 * widget row.
 */
private const val AUTH_WIDGET_SPAN_X = 3
private const val AUTH_WIDGET_SPAN_Y = 2

class LauncherUtils(
    private val context: Context,
    private val authenticationLocalRepository: AuthenticationLocalRepository,
    private val launcherDatabaseHelper: LauncherDatabaseHelper,
    private val shortcutsRepository: ShortcutsRepository,
    private val webShortcutUseCase: WebShortcutUseCase
) {
    /**
     * Cleared at the start of rearrangeShortcuts and filled by addShortcut with each placed
     * shortcut's screen and cell. It is then saved as the local shortcut info that checkShortcut
     * reads back.
     */
    private val displayedShortcuts = mutableListOf<LocalShortcutInfo>()
    private val authWidgetComponentName: ComponentName = AuthenticationWidget.authWidgetComponentName

    /**
     * Held by checkIfRearrangeShortcutsNeeded and rearrangeShortcuts. A Mutex is not reentrant, so
     * neither of them may call the other while holding it.
     */
    private val mutex = Mutex()

    /**
     * Moves shortcuts away from the widget's position first, then adds the widget row with its
     * flattened provider name.
     */
    private fun setUpWidgetShortcutValues() {
        clearSpaceForAuthenticationWidget()
        val appWidgetProvider = authWidgetComponentName.flattenToString()
        launcherDatabaseHelper.addWidgetContentValues(AUTH_WIDGET_SPAN_X, AUTH_WIDGET_SPAN_Y, appWidgetProvider)
    }

    fun hasShortcut(packageName: String): Boolean {
        // Any id other than -1 counts as a stored shortcut.
        return launcherDatabaseHelper.idOfComponent(packageName) != -1L
    }

    fun shouldUpdateShortcutIcon(packageName: String, digest: String): Boolean {
        // A missing stored icon gives null, which never equals digest, so the answer is true.
        // Otherwise the md5 digest of the stored icon is compared with the given one.
        return launcherDatabaseHelper.getShortcutIcon(packageName)?.digest("md5") != digest
    }

    private fun shouldAddAuthWidget(): Boolean {
        // runBlocking blocks the calling thread until the repository answers, including when it is
        // reached from the suspend functions below.
        return runBlocking { authenticationLocalRepository.isAuthenticationConfigured() }
    }

    private fun clearSpaceForAuthenticationWidget() {
        // 0, 1 is the position checked in authWidgetExists. Keep them in step.
        launcherDatabaseHelper.moveShortcuts(0, 1, AUTH_WIDGET_SPAN_X, AUTH_WIDGET_SPAN_Y)
    }

    fun removeDuplicatedAuthenticationWidgets() {
        val appWidgetProvider = authWidgetComponentName.flattenToString()
        // Uses the same 0, 1 position and provider string as authWidgetExists, so the widget it
        // keeps is the one that check finds.
        launcherDatabaseHelper.removeWidgetsExceptAtCell(0, 1, appWidgetProvider)
    }

    fun createAuthWidget() {
        // Duplicates are removed first, so the existence check below sees only the widget at 0, 1.
        // A new widget is added only when none is there.
        removeDuplicatedAuthenticationWidgets()
        if (!authWidgetExists()) {
            setUpWidgetShortcutValues()
        }
    }

    suspend fun checkIfRearrangeShortcutsNeeded(shortcutsResponse: List<ShortcutInfo>) =
        mutex.withLock {
            return@withLock try {
                val cleanedUpShortcutsResponse = shortcutsRepository.cleanUpShortcutsResponse(shortcutsResponse)
                val shouldUpdateShortcuts = areShortcutsDifferent(
                    currentShortcuts = launcherDatabaseHelper.getCurrentShortcuts(),
                    appsShortcuts = cleanedUpShortcutsResponse
                )
                val rearrangeShortcuts = shouldRearrangeShortcuts(
                    appsShortcuts = cleanedUpShortcutsResponse
                )
                if (shouldAddAuthWidget()) {
                    // With authentication configured, a missing widget alone forces a rebuild,
                    // even when every shortcut matches.
                    !authWidgetExists() || (shouldUpdateShortcuts || rearrangeShortcuts)
                } else {
                    shouldUpdateShortcuts || rearrangeShortcuts
                }
            } catch (e: Exception) {
                true
            }
        }

    private suspend fun shouldRearrangeShortcuts(
        appsShortcuts: List<ShortcutInfo>
    ): Boolean {
        // Returns true as soon as one shortcut has no action (no webLink and none resolved from
        // its package) or is not found at its saved position. An empty list gives false.
        appsShortcuts.forEach { shortcutInfo ->
            val action = getActionFromShortcut(shortcutInfo) ?: return true
            val title = shortcutInfo.title
            if (checkShortcut(title, action).not()) {
                return true
            }
        }

        return false
    }

    private fun areShortcutsDifferent(
        currentShortcuts: List<ShortcutInfo>,
        appsShortcuts: List<ShortcutInfo>
    ): Boolean {
        // Example: three stored shortcuts against four in the response return true here without
        // any comparison of contents.
        if (currentShortcuts.size != appsShortcuts.size) return true

        // Each stored shortcut is matched by title to the first response entry with that title.
        // Its webLink is then compared with that entry's action, so for an app entry the resolved
        // action is compared against the stored webLink.
        currentShortcuts.forEach { currentShortcut ->
            appsShortcuts.find { it.title == currentShortcut.title }?.let {
                // Compare current action with the new shortcut's action
                if (currentShortcut.webLink != getActionFromShortcut(it)) {
                    return true
                }
            } ?: return true // If no matching shortcut found, shortcuts are different
        }
        return false // Lists are equal
    }

    private fun getActionFromShortcut(
        shortcutInfo: ShortcutInfo
    ): String? = shortcutInfo.webLink ?: shortcutInfo.packageName?.let {
        ContextUtils.actionFromPackageName(context, it)
    }

    private fun authWidgetExists(): Boolean {
        val appWidgetProvider = authWidgetComponentName.flattenToString()
        // Looks only at position 0, 1, the same position that the methods above clear and keep.
        return launcherDatabaseHelper.widgetExistsAtPosition(0, 1, appWidgetProvider)
    }

    private suspend fun checkShortcut(title: String, action: String): Boolean {
        // Finds the saved entry with this title and action, then asks the database whether the
        // shortcut sits at that entry's saved screen and cell. No saved list or no matching entry
        // gives false, which makes shouldRearrangeShortcuts return true.
        return shortcutsRepository.getLocalShortcutInfo()?.firstOrNull {
            it.title == title && it.action == action
        }?.run {
            launcherDatabaseHelper.checkShortcut(title, action, Triple(screenNumber, cellX, cellY))
        } ?: false
    }

    suspend fun  rearrangeShortcuts(shortcutsResponse: List<ShortcutInfo>) = mutex.withLock {
        // Steps run in order: the old list is cleared, the cleaned response is saved, all
        // shortcuts are removed, the widget is placed before any shortcut is re-added, and the
        // positions are saved last. Any exception returns false, and steps already done are not
        // undone.
        return@withLock try {
            displayedShortcuts.clear()
            val cleanedUpShortcutsResponse = shortcutsRepository.cleanUpShortcutsResponse(shortcutsResponse)
            shortcutsRepository.setShortcutInfo(cleanedUpShortcutsResponse)
            launcherDatabaseHelper.removeAllShortcuts()

            if (shouldAddAuthWidget()) {
                createAuthWidget()
            }

            cleanedUpShortcutsResponse.forEach { shortcutInfo ->
                when {
                    // A web shortcut needs both a non-empty iconURL and a non-empty webLink. An
                    // entry with only a webLink falls through to the packageName branch, and with
                    // no packageName it is logged and skipped.
                    !shortcutInfo.iconURL.isNullOrEmpty() && !shortcutInfo.webLink.isNullOrEmpty() -> {
                        addWebShortcut(
                            iconURL = shortcutInfo.iconURL,
                            webLink = shortcutInfo.webLink,
                            title = shortcutInfo.title
                        )
                    }
                    shortcutInfo.packageName != null  -> {
                        addShortcutForApp(shortcutInfo.title, shortcutInfo.packageName)
                    }
                    else -> {
                        if (LOG.isLoggable(Level.SEVERE)) {
                            val logData: LogData = Log.getLogData(3)
                            LOG.logp(
                                Level.SEVERE,
                                logData.className,
                                logData.toString(),
                                "Skipping shortcut for ${shortcutInfo.title} : packageName is null",
                                null as Throwable?
                            )
                        }
                    }
                }
            }
            // This list holds only the shortcuts the helper reported as added.
            shortcutsRepository.setLocalShortcutInfo(displayedShortcuts)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun addShortcutForApp(title: String, packageName: String): Boolean {
        // Returns true only when an action is resolved and the shortcut is added. An unknown
        // package is logged and gives false, and a null action gives false without logging.
        try {
            val icon = context.packageManager.getApplicationIcon(packageName)
            val iconBitmap = getBitmapFromDrawable(icon)
            val convertedCompressedLogo = iconBitmap.getByteArray()
            val appAction = ContextUtils.actionFromPackageName(context, packageName)


            if (appAction != null) {
                if (LOG.isLoggable(Level.INFO)) {
                    val logData: LogData = Log.getLogData(3)
                    LOG.logp(
                        Level.INFO,
                        logData.className,
                        logData.toString(),
                        "Going to Create App Shortcut: $packageName",
                        null as Throwable?
                    )
                }
                addShortcut(appAction, title, convertedCompressedLogo)
                return true
            }

        } catch (e: PackageManager.NameNotFoundException) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData: LogData = Log.getLogData(3)
                LOG.logp(
                    Level.SEVERE,
                    logData.className,
                    logData.toString(),
                    "addShortcutForApp error: $e",
                    null as Throwable?
                )
            }
        }
        return false
    }

    private fun addShortcut(action: String, title: String, iconByteArray: ByteArray? = null) {
        // Only a successful add records an entry, and its Triple is read as screen number, cellX
        // and cellY.
        val addedItemResult = launcherDatabaseHelper.addShortcut(
            action = action,
            title = title,
            iconByteArray = iconByteArray
        )

        if (addedItemResult.isSuccess) {
            val addedItem = if (addedItemResult.isFailure) {
                Triple(0, 0, 0)
            } else {
                addedItemResult.getOrThrow()
            }

            displayedShortcuts.add(LocalShortcutInfo(
                title = title,
                action = action,
                screenNumber = addedItem.first,
                cellX = addedItem.second,
                cellY = addedItem.third
            ))
        }
    }

    private suspend fun addWebShortcut(
        iconURL: String,
        webLink: String,
        title: String,
    ) = withContext(Dispatchers.IO) {
        val icon = webShortcutUseCase.getShortcutIcon(iconURL, webLink)

        addShortcut(webLink, title, icon)
    }

    companion object {
        val LOG: Logger = Logger.getLogger(LauncherUtils::class.java.name)
    }
}
