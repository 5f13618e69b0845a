package com.selbenor.devicemanager

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The see-through screen the legacy lock leaves through once unlocked: it takes the lock's place
 * on top of the task and closes at once, showing what was under the lock.
 */
class TransparentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
