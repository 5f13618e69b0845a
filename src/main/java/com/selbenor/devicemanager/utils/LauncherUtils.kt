package com.selbenor.devicemanager.utils

import android.database.Cursor

/**
 * Anchored at the start, so only strings beginning with "http" or "#Intent;" count as intents.
 */
val INTENT_REX = "^(http|#Intent;)".toRegex()
fun String.isIntent() = INTENT_REX.containsMatchIn(this)

/**
 * Closes the cursor and returns the block's result for the first row whose intent contains the
 * package, ignoring case. Returns null if nothing matches or the cursor is null.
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
 * Same scan as withComponent, but the given text is matched as is.
 */
fun <T> Cursor?.withIntent(intentString: String, block: (Cursor) -> T?): T? {
    return this?.use { cursor ->
        if (cursor.moveToFirst()) {
            do {
                val intentString1 = cursor.getString(cursor.getColumnIndex("intent"))

                if (intentString1 != null && intentString1.contains(intentString, true)) {
                    return block(cursor)
                }
            } while (cursor.moveToNext())
        }

        return null
    }
}
