/*
 * Base for providers that expose a map of string keys to string values as a two-column cursor,
 * readable only by apps whose signing certificate digest matches one of four listed values.
 * Subclasses implement query, build their map and call buildCursor. buildCursor runs
 * isCallingAppSignaturesAllowed first and then filters rows by key. Writes are accepted as no-ops:
 * insert returns null, and update and delete report zero rows.
 */
package com.selbenor.devicemanager.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

abstract class ReadOnlyKeyValueContentProvider : ContentProvider() {

    companion object {
        const val COLUMN_KEY = "key"
        const val COLUMN_VALUE = "value"

        // Base64 SHA-256 digests of the signing certificates allowed to read the data
        const val FENNEVIK = "VbHqrbEpKSn7rLw3YNDvQ+I/NIhlWBZDF+bC0V6iA8U="

        const val Y10M_V1 = "5vHljl/Hv+8J32lwROVsMf9J7P3oO1uggZjwafxSsns="

        const val V4_1 = "ATz5eMg4RiotVpgVdW1W7EhfU3H10hvyUZmV8/A+Ums="

        const val V4_2 = "r3dU03xKmDJehSDpoZcJXs62fDk3MuN6g/PYgVk7Lvg="
    }

    protected fun buildCursor(
        selection: String?,
        selectionArgs: Array<String>?,
        values: Map<String, String>
    ): Cursor {

        // A rejected caller gets an empty cursor with the same columns rather than null or an
        // exception, so it cannot tell denial from an empty map.
        if (!isCallingAppSignaturesAllowed()) return MatrixCursor(
            arrayOf(
                COLUMN_KEY,
                COLUMN_VALUE
            )
        )

        return MatrixCursor(arrayOf(COLUMN_KEY, COLUMN_VALUE)).apply {
            val keys = when {
                // Filtering applies only when selection is exactly the key column name; any other
                // selection, including null, returns every key. Example: values {a, b}, selection
                // "key", args ["b", "c"] yields the single row b.
                selection == COLUMN_KEY && selectionArgs != null -> {
                    values.keys intersect selectionArgs.toSet()
                }
                else -> values.keys
            }
            // Rows follow the map's iteration order, which intersect keeps.
            keys.forEach {
                newRow()
                    .add(COLUMN_KEY, it)
                    .add(COLUMN_VALUE, values[it])
            }
        }
    }

    protected fun isCallingAppSignaturesAllowed(): Boolean {
        // When no calling package is known, the block is skipped and access falls through to
        // false.
        callingPackage?.let {
            Log.i("DM ContentProvider", "calling package name " + it)
            return try {
                // From API 28, the full signing certificate history is read, so a rotated key
                // matches if any past or present certificate is listed; older versions read the
                // plain signature array.
                val signatures = (if (Build.VERSION.SDK_INT >= 28) {
                    context!!.packageManager.getPackageInfo(
                        it, PackageManager.GET_SIGNING_CERTIFICATES
                    )
                        .signingInfo
                        ?.signingCertificateHistory
                } else {
                    context!!.packageManager
                        .getPackageInfo(it, PackageManager.GET_SIGNATURES)
                        .signatures
                }
                        )!!.map { signature ->
                    val md = MessageDigest.getInstance("SHA-256")
                    // Each certificate is hashed with SHA-256 and Base64-encoded; trim drops the
                    // trailing newline that Base64.DEFAULT appends, so the text can equal the
                    // constants.
                    md.update(signature.toByteArray())
                    Base64.encodeToString(md.digest(), Base64.DEFAULT)
                        .trim()
                }

                // One matching certificate out of all those returned is enough to allow access.
                val result = signatures.any { sig -> sig in arrayListOf(FENNEVIK, Y10M_V1, V4_1, V4_2) }

                Log.i("DM ContentProvider", "calling app signed with fennevik key: $result")
                result;
            } catch (e: PackageManager.NameNotFoundException) {
                // An unknown package or a missing digest algorithm denies access instead of
                // propagating the exception.
                Log.e("DM ContentProvider", "Package name not found", e)
                false
            } catch (e: NoSuchAlgorithmException) {
                Log.e("DM ContentProvider", "NoSuchAlgorithmException", e)
                false
            }
        }

        return false
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    /**
     * Every URI reports the same MIME type.
     */
    override fun getType(uri: Uri): String? {
        return "text/plain"
    }

    override fun onCreate(): Boolean {
        return true
    }
}
