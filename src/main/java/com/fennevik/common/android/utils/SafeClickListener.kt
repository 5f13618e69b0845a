package com.fennevik.common.android.utils

import android.os.SystemClock
import android.view.View

/**
 * Sets a click listener that ignores the clicks coming less than [interval] milliseconds after the
 * last one it let through, so a double tap does not run [onSafeClick] twice.
 */
fun View.setOnSafeClickListener(interval: Long = 1000L, onSafeClick: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= interval) {
            lastClick = now
            onSafeClick(it)
        }
    }
}
