/*
 * Builds opaque ARGB_8888 bitmaps of the constructor's width and height, each with one drawable
 * drawn centered in it: a black frame for the initialized state and a block icon for the disabled
 * state. Both properties go through drawableToBitmap. The divisor for the drawable's size is read
 * once at construction from the display's scaledDensity. A null drawable gives an unpainted bitmap
 * and a SEVERE log entry.
 */
package com.selbenor.devicemanager.projection

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import com.selbenor.devicemanager.R
import com.fennevik.common.log.Log
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.roundToInt

class DrawableToBitmapConverter(
    private val context: Context,
    private val width: Int,
    private val height: Int
) {
    val LOG = Logger.getLogger(DrawableToBitmapConverter::class.java.name)
    
    private val density: Float

    init {
        density = context.resources.displayMetrics.scaledDensity
    }

    /**
     * The getter runs on every access, so each read allocates a new bitmap that the caller then
     * owns.
     */
    val initializedBitmap: Bitmap
        get() = drawableToBitmap(context.getDrawable(android.R.color.black))
        
    val disabledBitmap: Bitmap
        get() = drawableToBitmap(context.getDrawable(R.drawable.ic_block))

    private fun drawableToBitmap(drawable: Drawable?): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setHasAlpha(false)
        if (drawable!=null) {
            // draw the drawable centered, scaled down by the screen density
            val newWidth = ((drawable.intrinsicWidth / density)).roundToInt()
            val newHeight = ((drawable.intrinsicHeight / density)).roundToInt()
    
            // Integer division drops an odd pixel, e.g. (720 - 48) / 2 = 336. A drawable larger
            // than the bitmap gets a negative offset and is clipped.
            val centerXPos = (width - newWidth) / 2
            val centerYPos = (height - newHeight) / 2
    
            val canvas = Canvas(bitmap)
    
            drawable.setBounds(
                centerXPos, centerYPos,
                centerXPos + newWidth, centerYPos + newHeight
            )
            drawable.draw(canvas)
        } else {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(Level.SEVERE, logData.className, logData.toString(), "drawable is null", null as Throwable?)
            }
        }
        return bitmap
    }
}
