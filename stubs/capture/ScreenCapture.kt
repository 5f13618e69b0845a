package capture

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle

/**
 * Stand-in for the device's screen capture (MediaProjection), which the host running the app here
 * lacks: the captured screen is the resumed activity's drawn view. With no activity on screen
 * there is nothing to capture, as when the capture is refused.
 */
class ScreenCapture(context: Context) : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var resumed: Activity? = null

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    /** The screen drawn into a [width] by [height] bitmap, or null when nothing is on screen. */
    fun capture(width: Int, height: Int): Bitmap? = resumed?.window?.decorView?.let { view ->
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = activity
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed === activity) resumed = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
