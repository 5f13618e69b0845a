package launcher

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Stand-in for the home-screen launcher's favourites provider
 * (`content://com.android.launcher3.settings/favorites`), another program: it keeps the rows it is
 * given in a table of the launcher's columns, in memory, and answers the caller's queries on them.
 * `favorites/{id}` names one row. Each change is notified to the observers of [FAVORITES].
 */
class LauncherFavoritesProvider : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, intent TEXT, container INTEGER, " +
                "screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER, itemType INTEGER, " +
                "appWidgetId INTEGER, appWidgetProvider TEXT, icon BLOB, iconPackage TEXT, iconResource TEXT)"
        )
        return true
    }

    /** The caller's selection, narrowed to the row the URI names, if it names one. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.pathSegments.getOrNull(1) ?: return selection to args
        return (if (selection.isNullOrEmpty()) "_id = ?" else "($selection) AND _id = ?") to ((args ?: emptyArray()) + id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (where, whereArgs) = where(uri, selection, args)
        return database.query("favorites", projection, where, whereArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(FAVORITES, database.insert("favorites", null, values)).also { changed() }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (where, whereArgs) = where(uri, selection, args)
        return database.update("favorites", values, where, whereArgs).also { changed() }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (where, whereArgs) = where(uri, selection, args)
        return database.delete("favorites", where, whereArgs).also { changed() }
    }

    private fun changed() = context!!.contentResolver.notifyChange(FAVORITES, null)

    override fun getType(uri: Uri): String? = null

    companion object {
        val FAVORITES: Uri = Uri.parse("content://com.android.launcher3.settings/favorites")
    }
}
