/*
 * A LinkMovementMethod that, when a finger lifts, finds the URLSpan under the touch and offers its
 * URL to a listener. If the listener returns true, the event is consumed. Otherwise, the default
 * link handling runs.
 */
package com.selbenor.devicemanager.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class InternalLinkMovementMethod(private val mOnLinkClickedListener: OnLinkClickedListener) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()

            var y = event.y.toInt()


            // Subtracting the padding and adding the scroll turns view coordinates into layout
            // coordinates.
            x -= widget.totalPaddingLeft

            y -= widget.totalPaddingTop


            x += widget.scrollX

            y += widget.scrollY


            val layout = widget.layout

            val line = layout.getLineForVertical(y)

            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // A zero-width range returns the spans covering that offset, and only the first one is
            // used.
            val link = buffer.getSpans(off, off, URLSpan::class.java)

            if (link.isNotEmpty()) {
                val url = link[0].url
                return if (!mOnLinkClickedListener.onLinkClicked(url)) {

                    super.onTouchEvent(widget, buffer, event)

                } else true

            }

        }

        return super.onTouchEvent(widget, buffer, event)

    }


    /**
     * Implementations return true when they handled the URL themselves.
     */
    interface OnLinkClickedListener {

        fun onLinkClicked(url: String): Boolean

    }

}
