/*
 * Keeps one shared buffer holding the latest frame as JPEG bytes at quality 15. setBitmap replaces
 * its contents, and stream returns that same buffer, both under the object's lock.
 */
package com.selbenor.devicemanager.projection

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object OutputStreamBusiness {
    private val outputStream = ByteArrayOutputStream()

    val stream: ByteArrayOutputStream
        @Synchronized get() = outputStream

    @Synchronized
    fun setBitmap(bitmap: Bitmap): Boolean {
        outputStream.reset()
        val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 15, outputStream)
        // The bitmap is recycled even when compression fails, so callers must not use it
        // afterwards.
        bitmap.recycle()
        return compressed
    }

    fun clean() {
        outputStream.reset()
    }
}
