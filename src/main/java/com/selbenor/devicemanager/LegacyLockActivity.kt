/*
 * Shows a full-screen lock over the device and keeps it up until an unlock broadcast arrives.
 * onCreate wakes the screen and registers for the KEY_UNLOCK local broadcast. onStart then moves
 * the bound root view into a system-level overlay window and sets the student lock message. On
 * Android 12 and later it also pins the allowed packages in lock task mode. While the activity is
 * in front, key, touch and back input are swallowed; on unlock the receiver leaves lock task mode,
 * wakes the screen, clears input method references, opens TransparentActivity and finishes, and
 * finish and onStop both take the overlay down.
 */
package com.selbenor.devicemanager

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder
import com.selbenor.devicemanager.annoy.DeviceAdmin
import com.selbenor.devicemanager.utils.getRecentTasks
import com.fennevik.common.android.base.BaseRxActivity
import com.fennevik.common.log.Log
import java.lang.reflect.Field
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Prefix put in front of every log message from the lock screen, so they can be filtered together.
 */
const val DEVICE_LOCK_TAG = "DEVICE_LOCK"

class LegacyLockActivity : BaseRxActivity() {

    @BindView(R.id.app_message)
    lateinit var applicationMessage: TextView

    @BindView(R.id.root_lock_activity)
    lateinit var rootLayout: View

    private var unbinder: Unbinder? = null

    private val log = Logger.getLogger(LegacyLockActivity::class.java.name)

    /**
     * Only KEY_UNLOCK is acted on, the action it is registered for in onCreate. stopLockTask comes
     * first, so the device is no longer pinned when this activity goes away. The overridden finish
     * also removes the overlay window.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            if (intent?.action == KEY_UNLOCK) {
                stopLockTask()
                this@LegacyLockActivity.forceAndroidUnlock()
                this@LegacyLockActivity.fixInputMethod(this@LegacyLockActivity)
                startActivity(Intent(this@LegacyLockActivity, TransparentActivity::class.java))
                finish()
            }
        }
    }

    /**
     * The views must be bound here, because onStart reads rootLayout and applicationMessage. The
     * receiver is registered once per instance, not on every start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        unbinder = ButterKnife.bind(this)
        // Turns the screen on if it was off, so the lock is visible as soon as the activity
        // appears.
        forceAndroidUnlock()
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(KEY_UNLOCK))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        unbinder?.unbind()
        unbinder = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // A full-screen, translucent window sits above other apps and dims what lies behind it.
        // From Android 8 (O) an app may add such a window only as an application overlay.
        val layoutParams =
            WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT
            )
        // Any failure in this block is only logged at FINE. The activity then stays up without the
        // overlay or lock task, and still swallows input.
        try {
            // A view can only have one parent, so the root view is taken out of the activity
            // layout set in onCreate before it goes to the window manager. After onStop it has no
            // parent left, so a later onStart adds it directly.
            if (rootLayout.parent != null) {
                (rootLayout.parent as ViewGroup).removeView(rootLayout)
            }
            windowManager.addView(rootLayout, layoutParams)
            applicationMessage.text = getString(R.string.lock_student)
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // Lock task configuration runs only on Android 12 (S) and later. On older versions the
            // overlay alone covers the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                configureLockTaskFeatures(dpm)
            }
        } catch (e: Exception) {
            if (log.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                log.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "$DEVICE_LOCK_TAG - ###DLDB Can't start lock",
                    e
                )
            }
        }
        // Kept in its own try block, so a failure to add the overlay above does not stop the
        // keyguard flag from being set.
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        } catch (e: Exception) {
            if (log.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                log.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "$DEVICE_LOCK_TAG - ###DLDB Can't start lock",
                    e
                )
            }
        }
    }

    /**
     * These DevicePolicyManager calls need this app to hold lock task rights through DeviceAdmin;
     * if it doesn't, they throw and the catch in onStart logs the error. Passing 0 as the features
     * turns off every lock task extra, such as the status bar, home and notifications.
     */
    private fun configureLockTaskFeatures(dpm: DevicePolicyManager) {
        val admin = ComponentName(this, DeviceAdmin::class.java)
        dpm.setLockTaskFeatures(
            admin,
            0
        )
        // The allowed list is the package of each recent task plus this app, so that startLockTask
        // can pin this activity. For example, recent tasks from packages a and b give [a, b, own
        // package].
        val packages = getRecentTasks(this).map { it.baseIntent.component?.packageName }.toMutableList()
        packages.add(packageName)
        dpm.setLockTaskPackages(
            admin, packages.toTypedArray()
        )
        startLockTask()
    }

    /**
     * Takes the overlay away once the activity is no longer visible. If the overlay was never
     * added or was already removed, removeView throws and only a log entry is written.
     */
    override fun onStop() {
        try {
            windowManager.removeView(rootLayout)
        } catch (e: Exception) {
            if (log.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                log.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "$DEVICE_LOCK_TAG - ###DLDB Can't start lock",
                    e
                )
            }
        }
        super.onStop()
    }

    /**
     * Overridden so the overlay goes with the activity even before onStop runs. The later removal
     * in onStop then fails and is only logged.
     */
    override fun finish() {
        try {
            windowManager.removeView(rootLayout)
        } catch (e: Exception) {
            if (log.isLoggable(Level.FINE)) {
                val logData = Log.getLogData(3)
                log.logp(
                    Level.FINE,
                    logData.className,
                    logData.toString(),
                    "$DEVICE_LOCK_TAG - ###DLDB Can't start lock",
                    e
                )
            }
        }
        super.finish()
    }

    // Clears the input method manager's references to views of the given context
    private fun fixInputMethod(context: Context?) {
        if (context == null) {
            return
        }
        // A failed service lookup is handled like a missing service: it is logged and becomes
        // null, and the method then returns quietly.
        val manager: InputMethodManager? =
            try {
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            } catch (e: Throwable) {
                if (log.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    log.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "$DEVICE_LOCK_TAG - ###DLDB Can't start lock",
                        e
                    )
                }
                null
            }
        if (manager == null) {
            return
        }
        // Reflection reaches only the fields declared on the manager's own runtime class, not
        // inherited ones. Any field holding a View whose context is the given one is set to null.
        // A failure on one field is logged and the loop moves on to the next.
        val declaredFields: Array<Field> = manager.javaClass.declaredFields
        for (field in declaredFields) {
            try {
                if (!field.isAccessible) {
                    field.isAccessible = true
                }
                val fieldValue: Any = field.get(manager)
                if (fieldValue is View && fieldValue.context == context) {
                    field.set(manager, null)
                }
            } catch (e: Throwable) {
                if (log.isLoggable(Level.FINE)) {
                    val logData = Log.getLogData(3)
                    log.logp(
                        Level.FINE,
                        logData.className,
                        logData.toString(),
                        "$DEVICE_LOCK_TAG - ###DLDB Can't start lock",
                        e
                    )
                }
            }
        }
    }

    /**
     * Returning true marks every key as handled, so none reach the activity's default handling.
     */
    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ) = true

    override fun onKeyLongPress(
        keyCode: Int,
        event: KeyEvent?
    ) = true

    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent?
    ) = true

    /**
     * Left empty so the default back handling, which would finish the activity, never runs.
     */
    override fun onBackPressed() {
        // Do nothing
    }

    /**
     * Every touch reaching the activity is reported as consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?) = true
}

/**
 * Acts only when the screen is off. A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the display
 * on when it is acquired. It is released at once, so the screen then follows its normal timeout.
 * The keyguard is not touched here.
 */
fun Context.forceAndroidUnlock() {
    val powerManager = this.getSystemService(Context.POWER_SERVICE) as PowerManager
    val screenOn = powerManager.isScreenOn
    if (!screenOn) {
        val wl = powerManager.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.FULL_WAKE_LOCK,
            "LegacyLockActivity"
        )
        wl.acquire()
        if (wl.isHeld) {
            wl.release()
        }
    }
}
