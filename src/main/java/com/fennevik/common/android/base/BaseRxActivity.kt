/*
 * Adds runtime permission requests to an activity, both callback-based and as RxJava Singles, and
 * builds scheduler and progress transformers bound to this activity. A callback request stores its
 * callback in permissionsCallbacks under a random request code, and onRequestPermissionsResult
 * looks it up, removes it and invokes it, so each callback runs at most once. Every request also
 * records a per-permission preference flag, which isPermissionStillPossible combines with the
 * rationale check. The preference keys are prefixed with the application id from executionContext,
 * which is resolved lazily from the Koin scope on first use.
 */
package com.fennevik.common.android.base

import android.Manifest
import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.fennevik.common.android.utils.rx.ProgressTransformer
import com.fennevik.common.android.utils.rx.SchedulerTransformer
import com.fennevik.common.context.ExecutionContext
import io.reactivex.Single
import io.reactivex.SingleEmitter
import org.koin.android.ext.android.getKoinScope
import java.util.Random
import java.util.logging.Logger

open class BaseRxActivity: RxAppCompatActivity() {
    companion object {
        protected val LOG = Logger.getLogger(BaseRxActivity::class.java.name)
    }

    interface PermissionCallback {
        fun onPermissionResult(permissions: Array<String>, grantResults: IntArray)
    }

    /**
     * Wraps one permission result, converting each int result to true when granted, false when
     * denied, or null when denied but a rationale should be shown.
     */
    inner class PermissionsGrant(permissions: Array<String>, grantResults: IntArray) {
        val permissions: Array<String> = permissions
        val grantResults: Array<Boolean?> = arrayOfNulls(grantResults.size)

        init {
            //transform grantResult from int to boolean
            for (i in grantResults.indices) {
                val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
                this.grantResults[i] = granted
                // The rationale check only runs for denied entries, so a granted permission is
                // never turned into null.
                if (!granted && ActivityCompat.shouldShowRequestPermissionRationale(this@BaseRxActivity, this.permissions[i])) {
                    this.grantResults[i] = null
                }
            }
        }


        override fun toString(): String {
            return "Permission results " + grantResults + " for " + permissions
        }
    }

    fun <T> applySchedulers(): SchedulerTransformer<T> {
        return SchedulerTransformer(this)
    }

    fun <T> progress(timeout: Long = -1): ProgressTransformer<T> {
        return ProgressTransformer(this, timeout)
    }

    val executionContext: ExecutionContext by lazy {
        getKoinScope().get<ExecutionContext>()
    }

    /**
     * Maps pending request codes to their callbacks until the matching result arrives.
     */
    protected var permissionsCallbacks: SparseArray<PermissionCallback> = SparseArray()

    fun requestPermissions(permissions: Array<String>, permissionCallback: PermissionCallback) {
        // An empty array does nothing, so its callback is never invoked and the Single built from
        // it never emits.
        if (permissions.isNotEmpty()) {
            // The flags are saved before the system request, so isPermissionAlreadyRequested
            // already returns true while the dialog is showing.
            val prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            for (permission in permissions) {
                prefEditor.putBoolean(permissionRequestedPreference(permission), true)
            }
            prefEditor.apply()

            // Keeps the request code within 16 bits, in the range 0 to 65535.
            val requestId = Random().nextInt(1 shl 16)
            this.permissionsCallbacks.put(requestId, permissionCallback)
            ActivityCompat.requestPermissions(this, permissions, requestId)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes not stored here, such as those from other requests, are passed to super and
        // otherwise ignored.
        val permissionCallback: PermissionCallback? = permissionsCallbacks.get(requestCode)
        if (permissionCallback != null) {
            this.permissionsCallbacks.remove(requestCode)
            permissionCallback.onPermissionResult(permissions, grantResults)
        }
    }

    fun requestPermissions(vararg requestedPermissions: String): Single<PermissionsGrant> {
        // The system request starts on each subscription, and the Single succeeds once the
        // matching result arrives.
        return Single.create { subscriber: SingleEmitter<PermissionsGrant> ->
            requestPermissions(arrayOf(*requestedPermissions), object : PermissionCallback {
                override fun onPermissionResult(permissions: Array<String>, grantResults: IntArray) {
                    subscriber.onSuccess(PermissionsGrant(permissions, grantResults))
                }
            })
        }
    }

    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun hasGeolocPermission(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun requestPermission(permission: String): Single<Boolean> {
        // Yields true only when the first entry is true, so a denial, a null rationale entry or an
        // empty result all map to false.
        return requestPermissions(permission).map { grant: PermissionsGrant -> grant.grantResults.getOrNull(0) == true }
    }

    fun requestPermissionIfNotGranted(permission: String): Single<Boolean> {
        // An already granted permission yields true at once, without writing preferences or
        // showing a dialog.
        if (hasPermission(permission)) {
            return Single.just(true)
        } else {
            return requestPermission(permission)
        }
    }

    fun requestGeolocationIfNotGranted(): Single<Boolean> {
        return requestPermissionIfNotGranted(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun permissionRequestedPreference(permission: String): String {
        return executionContext.applicationId + ".permission.alreadyrequested." + permission

    }

    protected fun isPermissionAlreadyRequested(permission: String): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(permissionRequestedPreference(permission), false)
    }

    fun isPermissionStillPossible(permission: String): Boolean {
        // For example, a denied permission with no rationale that has been requested before gives
        // false, while one never requested gives true.
        return !hasPermission(permission) && (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) || !isPermissionAlreadyRequested(permission))
    }

    fun isGeolocStillPossible(): Boolean {
        return isPermissionStillPossible(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun hideProgressDialog() {
    }

    fun showProgressDialog() {
    }

}
