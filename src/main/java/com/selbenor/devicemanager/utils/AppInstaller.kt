package com.selbenor.devicemanager.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selbenor.devicemanager.annoy.AnnoyUserManager
import com.fennevik.common.utils.SequentialTransformer
import com.fennevik.common.utils.exponentialBackoff
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.logging.Logger

class AppInstaller(private val context: Context, private val annoyUserManager: AnnoyUserManager) {

    companion object {
        val LOG = Logger.getLogger(AppInstaller::class.java.name)
    }

    /**
     * Every installation request passes through this subject. The subscription is made in init, so
     * nothing is emitted before a subscriber exists.
     */
    private val installations: PublishSubject<Installation> = PublishSubject.create()

    init {
        // A failed install is reported only to its own caller's emitter and mapped to false. The
        // shared stream therefore keeps running for the next queued installation.
        installations.observeOn(AndroidSchedulers.mainThread())
                .compose(SequentialTransformer<Installation, Boolean> { installation ->
                    installPackage(context, installation.path, installation.packageName, installation.launch, annoyUserManager)
                            .doOnComplete { installation.emitter.onComplete() }
                            .toSingleDefault(true)
                            .onErrorReturn { error ->
                                installation.emitter.tryOnError(error)
                                false
                            }
                })
                .doOnError { FirebaseCrashlytics.getInstance().recordException(it) }
                .exponentialBackoff(15, TimeUnit.SECONDS, 4)
                .subscribe()
    }

    /**
     * Enqueue an application for installation
     * @param path the path to the file that will be installed
     * @param packageName the applications' package name
     * @param launch inform the manager whether it should be launched after installation
     * */
    fun enqueue(path: String, packageName: String, launch: Boolean): Completable {
        // The installation is queued only on subscription. The returned Completable finishes when
        // that install completes or fails.
        return Completable.create { emitter ->
            if (packageName == "com.fennevik.vpn") {
                // The VPN is always launched after installation
                installations.onNext(Installation(path, packageName, true, emitter))
            } else {
                installations.onNext(Installation(path, packageName, launch, emitter))
            }
        }
    }

    /**
     * Check whether the given apk metadata will allow to install the provided APK package
     * The provided APK version code must not be lower than the one existing on the device
     * */
    @Suppress("DEPRECATION")
    fun checkApkBeforeInstallingIt(apkPath: String, packageName: String): CheckApkResult {
        // Ensure that the given apk path actually contains the same
        // package of the one given
        val apkInfo = context.packageManager.getPackageArchiveInfo(apkPath, 0)
        // An unparseable archive gives a null apkInfo and is rejected here too. Past this check
        // apkInfo is non-null.
        if (packageName != apkInfo?.packageName) {
            return CheckApkResult(packageName, false, "Wrong Confpack Configuration" +
                    " - the application that you're trying to install from the file $apkPath isn't the $packageName")
        }
        // A higher version number is not found, install it
        try {
            // Throws NameNotFoundException when the package is not installed; the APK is then
            // accepted. Only a strictly lower code is rejected: device 12 and APK 12 passes, while
            // APK 11 fails.
            val highestAppVersionCodeOnDevice = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(packageName, 0));
            // On previous sdk versions this property isn't available
            val highestAvailableVersionCodeToInstall = if (Build.VERSION.SDK_INT >= 28) apkInfo.longVersionCode else apkInfo.versionCode.toLong();
            // The package version code is lower to the one on the device, skip it
            if (highestAppVersionCodeOnDevice > highestAvailableVersionCodeToInstall) {
                return CheckApkResult(packageName, false, "Wrong Confpack Configuration" +
                        " - the application that you're trying to install from the file $apkPath has a lower version code than the one installed")
            }
        } catch (error: PackageManager.NameNotFoundException) {
            // No version found on installed package
        }
        // A passing result carries no message.
        return CheckApkResult(packageName, true, null)
    }

}
