/*
 * Shows a lock screen that either pins the device to a given set of apps or asks for the device
 * credential, depending on the extras of its starting intent. onCreate reads KEY_PACKAGES_LIST,
 * KEY_LOCK and KEY_ASK_PASSWORD. When KEY_LOCK is set, lockPackages shows the blocked message,
 * allows those packages plus this app in lock task mode and pins the task. A KEY_UNLOCK local
 * broadcast toggles the admin state through AnnoyUserManager, leaves lock task mode and finishes.
 * onDestroy drops the receiver and the view bindings.
 */
package com.selbenor.devicemanager

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder
import com.google.gson.Gson
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.selbenor.devicemanager.annoy.DeviceAdmin
import com.selbenor.devicemanager.ui.ApplicationsAdapter
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.android.base.BaseRxActivity
import com.fennevik.common.log.Log
import java.util.logging.Level
import java.util.logging.Logger
import org.koin.android.ext.android.inject

/**
 * Action names and extra keys shared with the code that starts this activity or sends its
 * broadcasts. LegacyLockActivity listens for KEY_UNLOCK too.
 */
const val KEY_UNLOCK = "KEY_UNLOCK"
const val KEY_LOCK = "KEY_LOCK"
const val KEY_PACKAGES_LIST = "KEY_PACKAGES_LIST"
const val KEY_ASK_PASSWORD = "KEY_ASK_PASSWORD"

class LockActivity : BaseRxActivity() {

    val annoyUserManager: AnnoyUserManager by inject()

    val gson: Gson by inject()

    @BindView(R.id.app_message)
    lateinit var applicationMessage: TextView

    @BindView(R.id.root_lock_activity)
    lateinit var rootLayout: View

    @BindView(R.id.lock_img)
    lateinit var lockImage: ImageView

    @BindView(R.id.recycler)
    lateinit var recycler: RecyclerView

    private var unbinder: Unbinder? = null

    /**
     * Looked up under this fixed name rather than the class name, so its messages follow that
     * logger's level and handlers.
     */
    private val LOG = Logger.getLogger("RxMQTTClient")

    /**
     * Any action other than KEY_UNLOCK is ignored. toggleAdmin runs before lock task mode is left
     * and the activity finishes.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(
            c: Context?,
            intent: Intent?
        ) {
            if (intent?.action == KEY_UNLOCK) {
                annoyUserManager.toggleAdmin()
                stopLockTask()
                finish()
            }
        }
    }

    /**
     * If no secure lock screen is set, createConfirmDeviceCredentialIntent returns null and the
     * method returns without showing anything. Otherwise the credential screen is started with
     * request code 42.
     */
    private fun startCredentialsDialog() {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val intent: Intent =
            keyguardManager.createConfirmDeviceCredentialIntent(
                getString(R.string.reset_token_dialog_title),
                getString(R.string.reset_token_dialog_description)
            ) ?: return
        startActivityForResult(intent, 42)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        unbinder = ButterKnife.bind(this)
        recycler.layoutManager = GridLayoutManager(this, 4)
        // Missing extras fall back to no packages and no forced lock. KEY_ASK_PASSWORD is read
        // only when KEY_LOCK is false or absent.
        val apps = intent?.extras?.getStringArray(KEY_PACKAGES_LIST) ?: emptyArray()
        val force = intent?.extras?.getBoolean(KEY_LOCK) ?: false
        if (force) {
            lockPackages(apps)
        } else {
            val shouldAskPassword = intent?.extras?.getBoolean(KEY_ASK_PASSWORD)
            if (shouldAskPassword == true) {
                startCredentialsDialog()
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(KEY_UNLOCK))
    }

    /**
     * Both branches show the lock image and hide the grid; only the text differs. With packages, a
     * plural message is sized by their count, so 3 apps select the plural form for 3. The adapter
     * is still attached, so the grid has content if it is made visible.
     */
    private fun lockPackages(apps: Array<String>) {
        if (apps.isEmpty()) {
            lockImage.visibility = View.VISIBLE
            recycler.visibility = View.GONE
            applicationMessage.text = getString(R.string.lock_student)
        } else {
            lockImage.visibility = View.VISIBLE
            recycler.visibility = View.GONE
            applicationMessage.text =
                resources.getQuantityText(R.plurals.blocked_on_application_message, apps.size)
            recycler.adapter = ApplicationsAdapter(this, apps)
        }
        try {
            val dpm =
                this.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = ComponentName(this, DeviceAdmin::class.java)

            // The allow list is the given packages plus this app, so this activity can pin itself;
            // an empty array allows only this app. Without lock task rights for DeviceAdmin the
            // call throws and the error is logged at SEVERE.
            dpm.setLockTaskPackages(
                admin, arrayOf(*apps, packageName)
            )
            startLockTask()
        } catch (e: Exception) {
            if (LOG.isLoggable(Level.SEVERE)) {
                val logData = Log.getLogData(3)
                LOG.logp(
                    Level.SEVERE,
                    logData.className,
                    logData.toString(),
                    e.localizedMessage,
                    null as Throwable?
                )
            }
        }
        // With exactly one package, that app is launched right away, even when pinning failed
        // above.
        if (apps.size == 1) {
            ContextUtils.launchApplication(this, apps[0])
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate, so a destroyed instance no longer reacts to
        // KEY_UNLOCK.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        unbinder?.unbind()
        unbinder = null
    }
}
