package com.selbenor.devicemanager.annoy

import android.accounts.AccountManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.SuspendDialogInfo
import android.content.pm.VersionedPackage
import android.os.PowerManager
import android.os.UserManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.selbenor.devicemanager.KEY_ASK_PASSWORD
import com.selbenor.devicemanager.KEY_LOCK
import com.selbenor.devicemanager.KEY_PACKAGES_LIST
import com.selbenor.devicemanager.KEY_UNLOCK
import com.selbenor.devicemanager.LockActivity
import com.selbenor.devicemanager.annoy.domain.DeviceLockUseCase
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import com.selbenor.devicemanager.data.PreferencesRepository
import com.selbenor.devicemanager.model.PlatformEvent
import com.selbenor.devicemanager.status.LockDeviceEvent
import com.selbenor.devicemanager.status.StatusEvent
import com.selbenor.devicemanager.status.StudentLockDeviceEvent
import com.selbenor.devicemanager.utils.getInstalledPackages
import com.selbenor.devicemanager.utils.installerStatusSender
import com.selbenor.devicemanager.utils.isPackageInstalled
import com.fennevik.sqoolcommon.status.Command
import com.fennevik.sqoolcommon.status.CommandHandler
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

internal val LOG: Logger = Logger.getLogger(AnnoyUserManager::class.java.name)

/**
 * The token registered with the device policy to clear a password that the blocked lock-screen
 * parameter forbids.
 */
val RESET_PASSWORD_TOKEN: ByteArray = "com.selbenor.devicemanager.reset-password-token".toByteArray()

private const val VPN_PACKAGE = "com.fennevik.vpn"
private const val VPN_CONFIGURATION_ACTION = "com.fennevik.vpn.DNS_CONFIGURATION"

/**
 * The device-owner side of the app: admin and profile owner, users, the lock, apps and
 * restrictions, shutdown and VPN. As the "annoy" command handler it carries these on commands.
 */
class AnnoyUserManager(
    private val statusEventObserver: Observer<StatusEvent<*>>,
    private val context: Context,
    private val preferencesRepository: PreferencesRepository,
    private val gson: Gson,
    platformEventObservable: Observable<PlatformEvent>,
    private val blockedParametersUseCase: BlockedParametersUseCase,
    private val deviceLockUseCase: DeviceLockUseCase,
    appScope: CoroutineScope,
) : CommandHandler {

    override val command = "annoy"

    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    private val admin = ComponentName(context, DeviceAdmin::class.java)
    private val settings = context.getSharedPreferences("annoy", Context.MODE_PRIVATE)

    /** The lock under way: null when unlocked, else whether it is the student lock. */
    @Volatile
    private var lock: Boolean? = null

    /** The restrictions the blocked parameters put on the user, taken back when unblocked. */
    private var blockedRestrictions: Set<String> = emptySet()

    init {
        // A lock with a deadline outlives a restart; one whose deadline passed ends at the next
        // platform event.
        platformEventObservable.startWith(PlatformEvent(PlatformEvent.Type.BOOT))
            .subscribeOn(Schedulers.io())
            .subscribe({ checkLockDeadline() }, { LOG.log(Level.SEVERE, "platform events", it) })
        appScope.launch {
            blockedParametersUseCase.blockParametersToApply().collect { blocked ->
                applyBlockedRestrictions(blockedParametersUseCase.getParametersToBlock(blocked?.parametersToBlock.orEmpty()))
            }
        }
    }

    //region Admin and profile owner

    fun isAdmin() = dpm.isAdminActive(admin)

    /** Makes the app device admin, or no longer; true when it is what was asked. */
    fun setAdmin(enable: Boolean): Boolean {
        try {
            if (enable) dpm.setActiveAdmin(admin, true) else dpm.removeActiveAdmin(admin)
        } catch (e: Exception) {
            LOG.log(Level.SEVERE, "admin not ${if (enable) "set" else "removed"}", e)
        }
        return isAdmin() == enable
    }

    /**
     * Drops the admin rights and takes them again, which clears what the lock set with them (its
     * lock-task packages); the app stays admin.
     */
    fun toggleAdmin(): Boolean {
        setAdmin(false)
        return setAdmin(true)
    }

    fun getShouldDisableAdmin() = settings.getBoolean(KEY_SHOULD_DISABLE_ADMIN, false)

    fun setShouldDisableAdmin(disable: Boolean) = settings.edit().putBoolean(KEY_SHOULD_DISABLE_ADMIN, disable).apply()

    fun isProfileOwner() = dpm.isProfileOwnerApp(context.packageName)

    fun setProfileOwner(enable: Boolean = true): Boolean {
        try {
            if (enable) dpm.setProfileOwner(admin, context.userId) else dpm.clearProfileOwner(admin)
        } catch (e: Exception) {
            LOG.log(Level.SEVERE, "profile owner not ${if (enable) "set" else "cleared"}", e)
        }
        return isProfileOwner() == enable
    }

    /** Takes another app's admin component out of the profile owner's seat, and of the admins. */
    fun clearCurrentProfileOwner(component: ComponentName, removeAdmin: Boolean) {
        try {
            if (dpm.isProfileOwnerApp(component.packageName)) dpm.clearProfileOwner(component)
            if (removeAdmin && dpm.isAdminActive(component)) dpm.removeActiveAdmin(component)
        } catch (e: Exception) {
            LOG.log(Level.SEVERE, "$component not cleared", e)
        }
    }

    fun hiddenComponent(packageName: String) = dpm.setApplicationHidden(admin, packageName, true)

    /** Takes admin and profile owner back, every hour, if they were lost. */
    fun launchPeriodicCheckForDeviceManagerPrivileges() {
        Observable.interval(0, 1, TimeUnit.HOURS, Schedulers.io()).subscribe {
            if (!isAdmin()) setAdmin(true)
            if (!isProfileOwner()) setProfileOwner()
        }
    }

    /** Grants the app and the VPN app the runtime permissions they ask for. */
    fun grantPermissionsToApps() {
        listOf(context.packageName, VPN_PACKAGE).filter { isPackageInstalled(context, it) }.forEach { packageName ->
            val requested = context.packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            requested.orEmpty().forEach { permission ->
                try {
                    dpm.setPermissionGrantState(admin, packageName, permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                } catch (e: Exception) {
                    LOG.log(Level.FINE, "$permission not granted to $packageName", e)
                }
            }
        }
    }

    //endregion

    //region Users

    fun isMainUser() = userManager.isSystemUser

    /** Whether the users of the device are this app's to restrict: it owns the device. */
    fun isUserRestricted() = dpm.isDeviceOwnerApp(context.packageName)

    fun restrictUserCreation() = dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)

    //endregion

    //region Lock

    fun isLocked() = lock != null

    /**
     * Pins the device on [packages] (none: the lock screen alone) or asks for the credential, for
     * [duration] if given; the status says locked, or student-locked.
     */
    fun lock(packages: List<String>, askPassword: Boolean, duration: Duration?, student: Boolean) {
        lock = student
        duration?.let { runBlocking { preferencesRepository.setLockExpiry(Instant.now().plus(it)) } }
        deviceLockUseCase.blockPowerGesture()
        context.startActivity(Intent(context, LockActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(KEY_LOCK, !askPassword)
            .putExtra(KEY_ASK_PASSWORD, askPassword)
            .putExtra(KEY_PACKAGES_LIST, packages.toTypedArray()))
        statusEventObserver.onNext(if (student) StudentLockDeviceEvent(true) else LockDeviceEvent(true))
    }

    /** Ends the lock, then opens the URL an order kept while it lasted. */
    fun unlock() {
        val student = lock ?: false
        lock = null
        runBlocking { preferencesRepository.clearLockExpiry() }
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(KEY_UNLOCK))
        statusEventObserver.onNext(if (student) StudentLockDeviceEvent(false) else LockDeviceEvent(false))
        runBlocking { preferencesRepository.getOpenUrlCommand()?.also { preferencesRepository.clearOpenUrlCommand() } }
            ?.let { context.openUrl(it) }
    }

    private fun checkLockDeadline() {
        val expiry = runBlocking { preferencesRepository.getLockExpiry() } ?: return
        when {
            !expiry.isAfter(Instant.now()) -> unlock()
            !isLocked() -> lock(emptyList(), false, null, false)
        }
    }

    /** Clears the password set while adding a lock screen is a blocked parameter. */
    fun removeLockScreenIfParameterIsBlocked() {
        if (blockedParametersUseCase.isAddLockScreenParameterBlocked()) {
            try {
                dpm.resetPasswordWithToken(admin, null, RESET_PASSWORD_TOKEN, 0)
            } catch (e: Exception) {
                LOG.log(Level.SEVERE, "password not cleared", e)
            }
        }
    }

    //endregion

    //region Restrictions

    /**
     * Puts the user restriction on, or takes it off; false for one that is no user restriction,
     * or that the blocked parameters hold on.
     */
    fun switchParameter(restriction: String, enable: Boolean): Boolean {
        if (restriction.isEmpty() || (!enable && restriction in blockedRestrictions)) return false
        if (enable) dpm.addUserRestriction(admin, restriction) else dpm.clearUserRestriction(admin, restriction)
        return true
    }

    private fun applyBlockedRestrictions(restrictions: List<String>) {
        val blocked = restrictions.filter { it.isNotEmpty() }.toSet()
        (blockedRestrictions - blocked).forEach { dpm.clearUserRestriction(admin, it) }
        blocked.forEach { dpm.addUserRestriction(admin, it) }
        blockedRestrictions = blocked
    }

    //endregion

    //region Apps

    fun applicationSuspend(packageNames: List<String>, shortTitle: String, longDescription: String) {
        // The system's own dialog says why, unless there is no title to give.
        val dialog = shortTitle.takeIf { it.isNotEmpty() }?.let { SuspendDialogInfo.Builder().setTitle(it).setMessage(longDescription).build() }
        context.packageManager.setPackagesSuspended(packageNames.toTypedArray(), true, null, null, dialog)
    }

    fun applicationUnSuspend(packageNames: List<String>) {
        context.packageManager.setPackagesSuspended(packageNames.toTypedArray(), false, null, null, null as SuspendDialogInfo?)
    }

    /** Uninstalls [packageName] (for all users when [isExtraPackage]); [onResult] gets the status. */
    fun uninstallPackage(packageName: String, isExtraPackage: Boolean, onResult: (String, Int) -> Unit) {
        val sender = context.installerStatusSender("${context.packageName}.UNINSTALLED.$packageName", packageName.hashCode()) { intent ->
            onResult(packageName, intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1))
        }
        val installer = context.packageManager.packageInstaller
        if (isExtraPackage) {
            installer.uninstall(VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST), PackageManager.DELETE_ALL_USERS, sender)
        } else {
            installer.uninstall(packageName, sender)
        }
    }

    /** Forgets the apps chosen as defaults, every app's own. */
    fun resetPreferredApplications() = getInstalledPackages(context).forEach {
        dpm.clearPackagePersistentPreferredActivities(admin, it.packageName)
    }

    /** Clears the data of the apps the user installed and removes the accounts; true when all went. */
    fun clearStorageAndAccounts(): Boolean {
        var cleared = true
        userApps().forEach { app ->
            try {
                dpm.clearApplicationUserData(admin, app.packageName, { it.run() }) { packageName, succeeded ->
                    LOG.fine("data of $packageName cleared: $succeeded")
                }
            } catch (e: Exception) {
                LOG.log(Level.SEVERE, "data of ${app.packageName} not cleared", e)
                cleared = false
            }
        }
        val accounts = AccountManager.get(context)
        accounts.accounts.forEach { cleared = accounts.removeAccountExplicitly(it) && cleared }
        return cleared
    }

    private fun userApps(): List<PackageInfo> = getInstalledPackages(context).filter {
        it.packageName != context.packageName && (it.applicationInfo?.flags ?: ApplicationInfo.FLAG_SYSTEM) and ApplicationInfo.FLAG_SYSTEM == 0
    }

    //endregion

    //region Device

    /** Asks the system to power off, with its confirmation dialog when [confirm]. */
    fun shutdown(confirm: Boolean = false) {
        context.startActivity(Intent(Intent.ACTION_REQUEST_SHUTDOWN)
            .putExtra(Intent.EXTRA_KEY_CONFIRM, confirm)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun reboot() = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).reboot(null)

    /** Makes the VPN app the always-on VPN and hands it [dnsConfig], if any. */
    fun startVpn(dnsConfig: DnsConfig?) {
        if (!isPackageInstalled(context, VPN_PACKAGE)) return
        try {
            dpm.setAlwaysOnVpnPackage(admin, VPN_PACKAGE, false)
        } catch (e: Exception) {
            LOG.log(Level.SEVERE, "VPN not always on", e)
        }
        dnsConfig?.let {
            context.sendBroadcast(Intent(VPN_CONFIGURATION_ACTION).setPackage(VPN_PACKAGE).putExtra("dns_config", gson.toJson(it)))
        }
    }

    fun startVpnWorker() {
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(VpnWorker::class.java))
    }

    //endregion

    /** The device's log, as support extracts it. */
    fun uploadDebugLogsCommand(): String = try {
        ProcessBuilder("logcat", "-d").redirectErrorStream(true).start().inputStream.bufferedReader().readText()
    } catch (e: Exception) {
        "No log: $e"
    }

    override fun handleCommand(command: Command): Maybe<*> = when (command.command.lowercase()) {
        "lock" -> Maybe.fromCallable {
            val arguments = gson.fromJson(command.arguments ?: JsonObject(), LockArguments::class.java)
            lock(arguments.packages.orEmpty(), arguments.askPassword, arguments.minutes?.let { Duration.ofMinutes(it) }, arguments.student)
            "Locked"
        }
        "unlock" -> Maybe.fromCallable { unlock(); "Unlocked" }
        "state" -> Maybe.fromCallable { mapOf("locked" to isLocked(), "admin" to isAdmin(), "profile_owner" to isProfileOwner()) }
        "suspend" -> command.withArguments(gson, PackagesArguments::class.java) {
            applicationSuspend(it.packages, it.title.orEmpty(), it.message.orEmpty()); Maybe.just("Suspended")
        }
        "unsuspend" -> command.withArguments(gson, PackagesArguments::class.java) {
            applicationUnSuspend(it.packages); Maybe.just("Unsuspended")
        }
        "block", "unblock" -> command.withArguments(gson, SettingsArguments::class.java) { arguments ->
            val restrictions = blockedParametersUseCase.getParametersToBlockFromArguments(arguments.parameters.split(",").map { it.trim() })
            Maybe.just(restrictions.associateWith { switchParameter(it, command.command.lowercase() == "block") })
        }
        "restrictions" -> Maybe.fromCallable {
            blockedParametersUseCase.getBlockedParametersBySystem(userManager.userRestrictions.keySet().filter { userManager.hasUserRestriction(it) })
        }
        "shutdown" -> Maybe.fromCallable { shutdown(); "Shutting down" }
        "reboot" -> Maybe.fromCallable { reboot(); "Rebooting" }
        "clear_storage" -> Maybe.fromCallable { clearStorageAndAccounts() }
        "vpn" -> Maybe.fromCallable { startVpn(command.arguments?.let { gson.fromJson(it, DnsConfig::class.java) }); "Ok" }
        "logs" -> Maybe.fromCallable { uploadDebugLogsCommand() }
        else -> Maybe.just("Unknown command ${command.command}!")
    }

    private data class LockArguments(
        val packages: List<String>?,
        @SerializedName("ask_password") val askPassword: Boolean,
        val minutes: Long?,
        val student: Boolean,
    )

    private data class PackagesArguments(val packages: List<String>, val title: String?, val message: String?)

    companion object {
        private const val KEY_SHOULD_DISABLE_ADMIN = "should_disable_admin"
    }
}
