/*
 * Checks that int, long and float values committed to a JSON-backed preferences file survive
 * reloading it.
 */
package com.fennevik.common.context

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class JsonPreferencesTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun numbersCommittedAreReadBackOnceThePreferencesAreLoadedAgain() {
        val file = folder.root.resolve("preferences.json")
        JsonPreferences(file, Gson()).edit().putInt("count", 3).putLong("since", 1_700_000_000_000L).putFloat("ratio", 0.5f).commit()

        // A fresh instance can only read the file, so matching values show the commit reached
        // disk; otherwise the 0 defaults would appear.
        val reloaded = JsonPreferences(file, Gson())
        assertEquals(listOf(3, 1_700_000_000_000L, 0.5f), listOf(reloaded.getInt("count", 0), reloaded.getLong("since", 0), reloaded.getFloat("ratio", 0f)))
    }
}
