package com.fennevik.testing

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Waits up to [seconds], running the main looper, until [condition] holds. */
fun eventually(seconds: Int = 10, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    assertTrue("condition not met", condition())
}
