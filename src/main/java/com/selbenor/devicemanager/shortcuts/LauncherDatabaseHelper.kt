/*
 * Reads and edits the launcher's favorites table through a ContentResolver: it places shortcuts
 * and widgets on the main container's grid, finds and removes them, and moves them. To place an
 * item, it first collects every cell used by main-container rows, then scans for a free area from
 * the first visible screen through LAUNCHER_SCREEN_MAX. The column count depends on the SDK level.
 * A new row's _id is one above the largest _id, read just before the insert. Lookups by component
 * or intent scan every row and take the first one whose intent column contains the search text,
 * ignoring case.
 */
package com.selbenor.devicemanager.shortcuts

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import com.selbenor.devicemanager.authentication.AuthenticationWidget
import com.selbenor.devicemanager.utils.isIntent
import com.fennevik.common.log.Log
import com.fennevik.sqoolcommon.util.fileContents
import java.io.IOException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LauncherDatabaseHelper(private val contentResolver: ContentResolver) {
    companion object {
        val LOG = Logger.getLogger(LauncherDatabaseHelper::class.java.name)

        private const val AUTHORITY = "com.android.launcher3.settings"
        /**
         * Single rows are updated by adding "/<id>?notify=true" to this base.
         */
        private const val BASE_URI = "content://$AUTHORITY/favorites"
        private const val CONTAINER = "container"
        private const val SCREEN = "screen"
        private const val CELL_X = "cellX"
        private const val CELL_Y = "cellY"
        private const val SPAN_X = "spanX"
        private const val SPAN_Y = "spanY"
        private const val INTENT = "intent"
        private const val TITLE = "title"
        private const val ICON = "icon"
        private const val ICON_PACKAGE = "iconPackage"
        private const val ICON_RESOURCE = "iconResource"
        private const val ITEM_TYPE = "itemType"
        private const val ID_KEY = "_id"
        private const val APP_WIDGET_ID = "appWidgetId"
        private const val APP_WIDGET_PROVIDER = "appWidgetProvider"
        /**
         * Every row this class inserts gets this container, and every grid query filters on it.
         */
        const val CONTAINER_MAIN = -100
        /**
         * Inclusive upper bound: placement and moving use rows 1 through 4, so row 0 is never
         * chosen for a new or moved item.
         */
        const val LAUNCHER_CELL_MAX_Y = 4
        /**
         * Inclusive: the scan runs from firstVisibleScreenByModel through this screen.
         */
        const val LAUNCHER_SCREEN_MAX = 5       // last screen searched for a free position
        /**
         * Used for queries, inserts and deletes; the notify flag is also added to the single-row
         * update URIs.
         */
        private val CONTENT_URI: Uri = Uri.parse("$BASE_URI?notify=true")
        const val ITEM_TYPE_SHORTCUT = 1
        const val ITEM_TYPE_WIDGET = 4
    }

    /**
     * Exclusive column bound: columns 0..4 above Q, and 0..5 on Q and older.
     */
    private val launcherCellMaxX: Int
        get() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 5 else 6

    /**
     * Placement scans start at this screen, and widgetExistsAtPosition only checks this screen.
     */
    private val firstVisibleScreenByModel: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 0 else 1

    /**
     * Read again on every access. It sorts by _id descending, takes one row and adds one to its
     * first column, so a largest _id of 41 gives 42. An empty table or a null cursor gives 1.
     */
    private val nextId: Long
        get() {
            val cursor = contentResolver.query(
                CONTENT_URI, null, null, null, "$ID_KEY DESC LIMIT 1"
            )
            var id = 1L
            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getLong(0) + 1
            }
            cursor?.close()
            return id
        }

    /**
     * Builds a 1x1 shortcut row at (screen, cellX, cellY) taken from the Triple, with appWidgetId
     * -1. The caller adds the icon columns.
     */
    private fun setUpShortcutValues(action: String, title: String, position: Triple<Int, Int, Int>): ContentValues {
        val values = ContentValues()
        values.put(ID_KEY, nextId)
        values.put(CONTAINER, CONTAINER_MAIN)
        values.put(SCREEN, position.first)
        values.put(CELL_X, position.second)
        values.put(CELL_Y, position.third)
        values.put(SPAN_X, 1)
        values.put(SPAN_Y, 1)
        values.put(ITEM_TYPE, ITEM_TYPE_SHORTCUT)
        values.put(APP_WIDGET_ID, -1)
        values.put(INTENT, action)
        values.put(TITLE, title)
        return values
    }


    /**
     * @param packageName the package name or component name of the shortcut to find.
     */
    fun idOfComponent(packageName: String): Long {
        // Plain names are prefixed, so "a.b" searches for "component=a.b". Because the match is a
        // substring, that also matches an intent with "component=a.b.c/.Main".
        val actionToFind = if (packageName.isIntent()) {
            packageName
        } else {
            "component=$packageName"
        }
        // A null cursor, an empty table or no match all end in -1.
        contentResolver.query(
            CONTENT_URI, arrayOf(INTENT, ID_KEY), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val intent = cursor.getString(cursor.getColumnIndex(INTENT))
                    // The first row in cursor order wins. Rows with a null intent are skipped.
                    if (intent != null && intent.contains(actionToFind, ignoreCase = true)) {
                        return cursor.getLong(cursor.getColumnIndex(ID_KEY))
                    }
                } while (cursor.moveToNext())
            }
        }
        // -1 means not found. removeShortcut checks for -1, while updateShortcutIcon treats any id
        // of 0 or below as missing.
        return -1
    }


    /**
     * @param action the full name intent of the shortcut to find.
     */
    private fun idOfIntent(action: String): Long {
        // Same scan as idOfComponent, but the text is matched as given, with no "component="
        // prefix.
        contentResolver.query(
            CONTENT_URI, arrayOf(INTENT, ID_KEY), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val intent = cursor.getString(cursor.getColumnIndex(INTENT))
                    if (intent != null && intent.contains(action, ignoreCase = true)) {
                        return cursor.getLong(cursor.getColumnIndex(ID_KEY))
                    }
                } while (cursor.moveToNext())
            }
        }
        return -1
    }


    /**
     * Returns (screen, cellX, cellY) for the first spanX by spanY area that is free and inside the
     * grid, or null.
     */
    private fun findFirstFreePosition(spanX: Int = 1, spanY: Int = 1): Triple<Int, Int, Int>? {
        // Holds one (screen, x, y) entry for each cell covered by any main-container row.
        val occupiedPositions = mutableSetOf<Triple<Int, Int, Int>>()
        contentResolver.query(
            CONTENT_URI,
            arrayOf(
                ID_KEY,
                TITLE,
                INTENT,
                SCREEN,
                CELL_X,
                CELL_Y,
                SPAN_X,
                SPAN_Y,
                ITEM_TYPE
            ),
            "$CONTAINER = ? ",
            arrayOf(CONTAINER_MAIN.toString()),
            "$SCREEN ASC, $CELL_X ASC, $CELL_Y ASC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val screen = cursor.getInt(cursor.getColumnIndex(SCREEN))
                    val cellX = cursor.getInt(cursor.getColumnIndex(CELL_X))
                    val cellY = cursor.getInt(cursor.getColumnIndex(CELL_Y))
                    val spanX = cursor.getInt(cursor.getColumnIndex(SPAN_X))
                    val spanY = cursor.getInt(cursor.getColumnIndex(SPAN_Y))
                    // Expands each row by its span: a 2x2 item at screen 0, (1,1) marks (1,1),
                    // (2,1), (1,2) and (2,2).
                    for (y in cellY until cellY + spanY) {
                        for (x in cellX until cellX + spanX) {
                            occupiedPositions.add(Triple(screen, x, y))
                        }
                    }
                } while (cursor.moveToNext())
            }
        }

        // find free screen and cell to add shortcut to
        for (screen in firstVisibleScreenByModel..LAUNCHER_SCREEN_MAX) {
            // The order is screen, then row, then column, so the topmost-leftmost fit on the
            // lowest screen is returned.
            for (y in 1..LAUNCHER_CELL_MAX_Y) {
                for (x in 0 until launcherCellMaxX) {
                    val position = Triple(screen, x, y)
                    // Every cell that the item spans must be free and inside the grid.
                    if ((x until x + spanX).all { cellX -> cellX < launcherCellMaxX && (y until y + spanY).all { cellY ->
                            cellY <= LAUNCHER_CELL_MAX_Y && !occupiedPositions.contains(Triple(screen, cellX, cellY)) } }) {
                        // With 5 columns, a 2x1 widget cannot start at x=4 because cell 5 is not
                        // below 5. The scan then goes on to x=0 of the next row.
                        return position
                    }
                }
            }
        }
        // Reached when every screen up to LAUNCHER_SCREEN_MAX has no room for the span.
        return null
    }


    /**
     * Finds the row with idOfComponent, writes the file's bytes as the icon blob, and clears
     * iconPackage and iconResource. Returns true once the update is issued, without checking how
     * many rows changed. Returns false when no row matches or fileContents is null.
     */
    @Throws(IOException::class)
    fun updateShortcutIcon(component: String, iconPath: String): Boolean {
        val shortcut = idOfComponent(component)
        if (shortcut > 0) {
            val fileByteArray = iconPath.fileContents
            if (fileByteArray != null) {
                val values = ContentValues()

                values.put(ICON, fileByteArray.toByteArray())
                values.put(ICON_PACKAGE, null as String?)
                values.put(ICON_RESOURCE, null as String?)
                // Updates the single matched row by its id.
                contentResolver.update(
                    Uri.parse("$BASE_URI/$shortcut?notify=true"), values, null, null
                )

                return true
            }
        }
        return false
    }


    /**
     * Uses the same matching as idOfComponent and returns the icon blob of the first matching row.
     * The result is null when nothing matches or when that row's icon is null.
     */
    fun getShortcutIcon(packageName: String): ByteArray? {
        val actionToFind = if (packageName.isIntent()) {
            packageName
        } else {
            "component=$packageName"
        }
        contentResolver.query(
            CONTENT_URI, arrayOf(INTENT, ICON), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val intent = cursor.getString(cursor.getColumnIndex(INTENT))
                    if (intent != null && intent.contains(actionToFind, ignoreCase = true)) {
                        return cursor.getBlob(cursor.getColumnIndex(ICON))
                    }
                } while (cursor.moveToNext())
            }
        }
        return null
    }


    /**
     * Returns the number of rows deleted, or -1 when no intent matches.
     */
    fun removeShortcut(packageName: String): Int {
        val shortcutId = idOfComponent(packageName)
        if (shortcutId != -1L) {
            return contentResolver.delete(
                CONTENT_URI, "$ID_KEY=?", arrayOf(shortcutId.toString())
            )
        }
        return -1
    }

    /**
     * Removes the shortcut whose intent contains the given intent.
     *
     * @return the number of deleted rows, or -1 if no such shortcut exists
     */
    fun removeIntentShortcut(intent: String): Int {
        val shortcutId = idOfIntent(intent)
        if (shortcutId != -1L) {
            return contentResolver.delete(
                CONTENT_URI, "$ID_KEY=?", arrayOf(shortcutId.toString())
            )
        }
        return -1
    }


    /**
     * Deletes every main-container widget row of this provider, whatever its position. The delete
     * count is not used.
     */
    fun removeWidget(widgetProvider: String) {
        contentResolver.delete(
            CONTENT_URI,
            "$CONTAINER = ? AND $ITEM_TYPE = ? AND $APP_WIDGET_PROVIDER = ?",
            arrayOf(
                CONTAINER_MAIN.toString(),
                ITEM_TYPE_WIDGET.toString(),
                widgetProvider
            )
        )
    }


    /**
     * Gets the information of all current shortcuts.
     */
    fun getCurrentShortcuts(): List<ShortcutInfo> {
        // Includes both shortcuts and widgets. The only row skipped is the authentication widget
        // with its origin in column 0; in any other column it is listed. The second and fourth
        // ShortcutInfo fields are always empty. A null or empty cursor gives an empty list.
        contentResolver.query(
            CONTENT_URI,
            arrayOf(
                ID_KEY,
                TITLE,
                INTENT,
                CELL_X,
                CELL_Y,
                SPAN_X,
                SPAN_Y,
                ITEM_TYPE,
                APP_WIDGET_ID,
                APP_WIDGET_PROVIDER
            ), "$CONTAINER = ?", arrayOf(CONTAINER_MAIN.toString()),
            "$SCREEN ASC, $CELL_X ASC, $CELL_Y ASC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val shortcuts = mutableListOf<ShortcutInfo>()
                do {
                    // if not the authentication widget
                    if (cursor.getString(cursor.getColumnIndex(APP_WIDGET_PROVIDER)) != AuthenticationWidget.authWidgetComponentName.flattenToString()
                        || cursor.getInt(cursor.getColumnIndex(CELL_X)) != 0
                    ) {
                        // add to list
                        shortcuts.add(
                            ShortcutInfo(
                                cursor.getString(cursor.getColumnIndex(TITLE)),
                                "",
                                cursor.getString(cursor.getColumnIndex(INTENT)),
                                ""
                            )
                        )
                    }
                } while (cursor.moveToNext())
                return shortcuts
            }
            return mutableListOf()
        }
        return mutableListOf()
    }


    /**
     * Runs the query on the IO dispatcher. Returns true if a shortcut row has exactly this screen,
     * cellX, cellY and title, and an intent LIKE "%action%". Any % or _ inside the action
     * therefore works as a wildcard.
     */
    suspend fun checkShortcut(
        title: String,
        action: String,
        position: Triple<Int, Int, Int>
    ): Boolean = withContext(Dispatchers.IO) {
        contentResolver.query(
            CONTENT_URI,
            arrayOf(
                ID_KEY,
                TITLE,
                INTENT,
                SCREEN,
                CELL_X,
                CELL_Y,
                SPAN_X,
                SPAN_Y,
                ITEM_TYPE
            ),
            "$CONTAINER = ? AND $ITEM_TYPE = ? AND $SCREEN = ? AND $CELL_X = ? AND $CELL_Y = ? AND $TITLE = ? AND $INTENT LIKE ?",
            arrayOf(
                CONTAINER_MAIN.toString(),
                ITEM_TYPE_SHORTCUT.toString(),
                position.first.toString(),
                position.second.toString(),
                position.third.toString(),
                title,
                "%$action%"
            ), null
        )?.use { cursor ->
            return@withContext cursor.moveToFirst()
        }
        return@withContext false
    }


    /**
     * Inserts a widget row sized spanX by spanY at the first free area. If there is none, it logs
     * and returns without inserting. appWidgetId is not set, and the insert result is not checked.
     */
    fun addWidgetContentValues(spanX: Int, spanY: Int, widgetProvider: String) {
        // find a free position
        val position: Triple<Int, Int, Int> = findFirstFreePosition(spanX, spanY) ?: run {
            LOG.info("No free position found")
            return
        }

        val values = ContentValues()
        values.put(ID_KEY, nextId)
        values.put(CONTAINER, CONTAINER_MAIN)
        values.put(SCREEN, position.first)
        values.put(CELL_X, position.second)
        values.put(CELL_Y, position.third)
        values.put(SPAN_X, spanX)
        values.put(SPAN_Y, spanY)
        values.put(ITEM_TYPE, ITEM_TYPE_WIDGET)
        values.put(APP_WIDGET_PROVIDER, widgetProvider)

        contentResolver.insert(CONTENT_URI, values)
    }


    /***
     * Adds a shortcut entry for [action] with [title] and an optional icon at the first free
     * position of the launcher database.
     * @param action intent of the shortcut
     * @param title title displayed for the shortcut
     * @return the position of the new shortcut, or a failure
     */
    fun addShortcut(action: String, title: String, iconByteArray: ByteArray? = null): Result<Triple<Int, Int, Int>> {

        // If there is no free 1x1 cell, the method returns a failure and inserts nothing.
        val position: Triple<Int, Int, Int> = findFirstFreePosition() ?: run {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.FINE, logData.className, logData.toString(), "no free position for shortcut", null as Throwable?)
            }
            return Result.failure(Exception("no free position for shortcut"))
        }
        val values = setUpShortcutValues(action, title, position)
        // The icon may be null. The package and resource columns are cleared in either case.
        values.put(ICON, iconByteArray)
        values.put(ICON_PACKAGE, null as String?)
        values.put(ICON_RESOURCE, null as String?)

        try {
            if (LOG.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.FINE, logData.className, logData.toString(),
                    "Installing $action at $position. Values $values", null as Throwable?
                )
            }
            // Only a thrown exception turns into a failure; the URI returned by insert is not
            // checked.
            contentResolver.insert(CONTENT_URI, values)
        } catch (e: Exception) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.SEVERE, logData.className, logData.toString(),
                    "unable to addShortcutValuesToContentProvider ${e.localizedMessage}", null as Throwable?
                )
            }
            return Result.failure(e)

        }
        // The success value is the (screen, cellX, cellY) the row was inserted at.
        return Result.success(position)
    }

    /**
     * Deletes every main-container row, widgets included.
     */
    fun removeAllShortcuts() {
        contentResolver.delete(
            CONTENT_URI,
            "$CONTAINER = ?",
            arrayOf(
                CONTAINER_MAIN.toString()
            )
        )
    }

    /**
     * Moves every item whose origin lies in the rectangle from (moveShortcutsAtCellX,
     * moveShortcutsAtCellY), sized shortcutSpanX by shortcutSpanY. Screens are ignored here, so
     * matching origins move on every screen. Items are handled in cursor order, which is screen,
     * x, then y, because mutableMapOf keeps insertion order.
     */
    fun moveShortcuts(
        moveShortcutsAtCellX: Int,
        moveShortcutsAtCellY: Int,
        shortcutSpanX: Int,
        shortcutSpanY: Int
    ) {
        // positions mapped by item id
        val positions = mutableMapOf<String, Triple<Int, Int, Int>>()

        // read current values from database
        contentResolver.query(
            CONTENT_URI,
            arrayOf(
                ID_KEY,
                TITLE,
                INTENT,
                SCREEN,
                CELL_X,
                CELL_Y,
                SPAN_X,
                SPAN_Y,
                ITEM_TYPE
            ),
            "$CONTAINER = ? ",
            arrayOf(CONTAINER_MAIN.toString()),
            "$SCREEN ASC, $CELL_X ASC, $CELL_Y ASC"
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    // The id is kept as a string; it is the map key and part of the update URI.
                    val id = cursor.getString(cursor.getColumnIndex(ID_KEY))
                    val screen = cursor.getInt(cursor.getColumnIndex(SCREEN))
                    val cellX = cursor.getInt(cursor.getColumnIndex(CELL_X))
                    val cellY = cursor.getInt(cursor.getColumnIndex(CELL_Y))
                    val spanX = cursor.getInt(cursor.getColumnIndex(SPAN_X))
                    val spanY = cursor.getInt(cursor.getColumnIndex(SPAN_Y))
                    for (y in cellY until cellY + spanY) {
                        for (x in cellX until cellX + spanX) {
                            val positionToAdd = Triple(screen, x, y)
                            // Only the first pass stores an entry for the id, so an item is keyed
                            // to its origin, the first cell it covers. A 2x2 item at (1,1) is
                            // stored as (1,1).
                            positions.getOrPut(id) { positionToAdd }
                        }
                    }
                } while (cursor.moveToNext())
            }
        }
        // Holds the final origin of each item handled so far. Collisions are checked only against
        // these origins, not against cells covered by spans or items not yet handled.
        val newPositions = mutableMapOf<String, Triple<Int, Int, Int>>()
        for ((id, position) in positions) {
            var screen: Int = position.first
            var cellX: Int = position.second
            var cellY: Int = position.third
            val values = ContentValues()


            //Update values if x and y are within bounds
            if (cellX >= moveShortcutsAtCellX
                && cellX < moveShortcutsAtCellX + shortcutSpanX
                && cellY >= moveShortcutsAtCellY
                && cellY < moveShortcutsAtCellY + shortcutSpanY
            ) {

                //Start with offset
                while (cellX >= moveShortcutsAtCellX
                    && cellX < moveShortcutsAtCellX + shortcutSpanX
                    && cellY >= moveShortcutsAtCellY
                    && cellY < moveShortcutsAtCellY + shortcutSpanY
                ) {
                    // move to next cell
                    ++cellX
                    // Steps right and wraps to column 0 of the next row. Example, with a rectangle
                    // at (0,1) of size 2x1: an item at (0,1) goes to (1,1), which is still inside,
                    // then to (2,1), which is outside.
                    if (cellX >= launcherCellMaxX) {
                        ++cellY
                        cellX = 0
                    }
                    // Past row LAUNCHER_CELL_MAX_Y, it moves to row 1 of the next screen. No upper
                    // limit on the screen is applied here.
                    if (cellY > LAUNCHER_CELL_MAX_Y) {
                        ++screen
                        cellY = 1
                    }
                }


                //Find free spot
                while (newPositions.values.any {
                        // Keeps stepping while an item already handled has its origin on this
                        // cell. This loop does not recheck the rectangle.
                        screen == it.first && cellX == it.second && cellY == it.third
                    }) {
                    cellX++
                    if (cellX >= launcherCellMaxX) {
                        cellX = 0
                        cellY++
                        if (cellY > LAUNCHER_CELL_MAX_Y) {
                            cellY = 1
                            screen++
                        }
                    }
                }

                values.put(SCREEN, screen)
                values.put(CELL_X, cellX)
                values.put(CELL_Y, cellY)
                // Only moved items are written; each is updated by its own id URI.
                contentResolver.update(Uri.parse("$BASE_URI/$id?notify=true"), values, null, null)
                newPositions[id] = Triple(screen, cellX, cellY)
            } else {
                // Items that do not move are recorded so later moved items skip over their
                // origins.
                newPositions[id] = position
            }

        }
    }

    /**
     * If a widget of the given provider is present in the given cell of the first visible
     * screen, true will be returned.
     */
    fun widgetExistsAtPosition(cellX: Int, cellY: Int, appWidgetProvider: String): Boolean {
        // Matches only the origin cell on firstVisibleScreenByModel; a widget that merely covers
        // the cell through its span is not found.
        contentResolver.query(
            CONTENT_URI,
            arrayOf(
                ID_KEY
            ),
            "$CONTAINER = ? AND $ITEM_TYPE = ? AND $SCREEN = ? AND $CELL_X = ? AND $CELL_Y = ? AND $APP_WIDGET_PROVIDER = ?",
            arrayOf(
                CONTAINER_MAIN.toString(),
                ITEM_TYPE_WIDGET.toString(),
                firstVisibleScreenByModel.toString(),
                cellX.toString(),
                cellY.toString(),
                appWidgetProvider
            ),
            "$SCREEN ASC, $CELL_X ASC, $CELL_Y ASC"
        )?.use { cursor ->
            return cursor.moveToFirst()

        }
        return false
    }

    /**
     * Deletes every main-container row of this provider whose origin is not (cellX, cellY). The
     * screen and item type are not checked, so a row at that cell on any screen is kept.
     */
    fun removeWidgetsExceptAtCell(
        cellX: Int, cellY: Int,
        appWidgetProvider: String
    ) {
        contentResolver.query(
            CONTENT_URI,
            arrayOf(ID_KEY, CELL_X, CELL_Y),
            "$CONTAINER = ? AND $APP_WIDGET_PROVIDER = ?",
            arrayOf(CONTAINER_MAIN.toString(), appWidgetProvider),
            "$SCREEN ASC, $CELL_X ASC, $CELL_Y ASC"
        )
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        // Rows are deleted one at a time by _id while the cursor is still being
                        // read.
                        if (cursor.getInt(cursor.getColumnIndex(CELL_X)) != cellX
                            || cursor.getInt(cursor.getColumnIndex(CELL_Y)) != cellY
                        ) {
                            contentResolver.delete(
                                CONTENT_URI,
                                "$ID_KEY=?",
                                arrayOf(cursor.getString(cursor.getColumnIndex(ID_KEY)))
                            )
                        }
                    } while (cursor.moveToNext())
                }
            }
    }
}
