/*
 * A WorkManager worker that records storage usage as JSON facts in DeviceFacts on each run. It
 * first writes the overall used and free space of /storage/emulated under "disk_usage", then
 * per-app sizes under "applications_disk_usage". On API 26 and above, per-app sizes come
 * synchronously from StorageStatsManager. Below that, a reflective getPackageSizeInfo call is made
 * per package, and its observer callbacks fill listAppDiskInfo. Both paths share that list and
 * clear it at the start.
 */
package com.selbenor.devicemanager.utils

import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.IPackageStatsObserver
import android.content.pm.PackageStats
import android.os.Build
import android.os.Process
import android.os.StatFs
import android.os.storage.StorageManager
import androidx.annotation.RequiresApi
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.selbenor.devicemanager.facts.DeviceFacts
import java.io.File
import java.text.NumberFormat
import java.util.UUID
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * WorkManager builds this class with its own parameters. The context is kept for system services
 * and the package manager.
 */
class DiskSpaceInfoManager(
    private val context: Context,
    workParams: WorkerParameters
) : Worker(context, workParams), KoinComponent {

    /**
     * Koin resolves this lazily, on first access.
     */
    val deviceFacts: DeviceFacts by inject()
    val gson: Gson by inject()

    /**
     * Holds the per-app results for a single run. Both collection paths clear it before they
     * refill it.
     */
    private val listAppDiskInfo = ArrayList<AppDiskInfo>()

    /**
     * Filled when the worker is built. The pre-O path refreshes it so the callback count is
     * compared against the current install list.
     */
    private var packageNames = getInstalledPackages()

    @RequiresApi(Build.VERSION_CODES.O)
    private fun appDiskUsageFact() {
        listAppDiskInfo.clear()
        // Packages whose stats query returns null are left out, so the list can be shorter than
        // the installed set.
        getInstalledPackages().forEach { getPackageStats(it)?.let { it1 -> listAppDiskInfo.add(it1) } }
        writeAppDiskUsageFact(listAppDiskInfo)
    }

    private fun appDiskUsageFactV41() {
        listAppDiskInfo.clear()
        packageNames = getInstalledPackages()
        packageNames.forEach {
            // Each call only starts a request, and results come back through the observer in
            // getPackageStatsV41.
            getPackageStatsV41(it)
        }
    }


    private fun diskUsageFact() {
        val path = File("/storage/emulated")
        val stat = StatFs(path.getPath())

        // Example: block size 4096, 1000 total blocks and 250 available give 4,096,000 total,
        // 1,024,000 available and 3,072,000 used bytes, which formats as 75%.
        val blockSize = stat.getBlockSizeLong()
        val availableBlocks = stat.getAvailableBlocksLong()
        val totalBlocks = stat.getBlockCountLong()

        val availableBytes = availableBlocks * blockSize
        val totalBytes = totalBlocks * blockSize
        val usedBytes = totalBytes - availableBytes
        // The percentage string uses the device's default locale format.
        val percentage = NumberFormat.getPercentInstance().format(usedBytes.toDouble() / totalBytes)

        // Stores a one-element list. Sizes are in KB, and the path strings are fixed.
        deviceFacts.edit()
            .putJson(
                "disk_usage",
                gson.toJsonTree(listOf(DiskInfo("/data/media", totalBytes.toKB(), usedBytes.toKB(), percentage, availableBytes.toKB(), "/storage/emulated")))
            )
            .commit()
    }

    /**
     * Integer division truncates, so 1536 bytes becomes 1.
     */
    private fun Long.toKB() = this / 1024

    @RequiresApi(Build.VERSION_CODES.O)
    fun getPackageStats(packageName: String): AppDiskInfo? {
        val context: Context = context
        val storageStatsManager: StorageStatsManager =
            context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager

        val storageManager: StorageManager =
            context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val volumes = storageManager.storageVolumes
        val user = Process.myUserHandle()
        // Tries each storage volume in order and returns the first query that succeeds. A failure
        // is logged before moving to the next volume, and the method returns null only if every
        // volume fails.
        for (volume in volumes) {
            val uuidStr = volume.uuid
            // A volume with no UUID is treated as the primary internal volume,
            // StorageManager.UUID_DEFAULT.
            val uuid = if (uuidStr == null) StorageManager.UUID_DEFAULT else UUID.fromString(uuidStr)
            try {
                var packageStats = storageStatsManager.queryStatsForPackage(uuid, packageName, user)
                return packageStats.toAppDiskInfo(packageName)
            } catch (e: Exception) {
                android.util.Log.e("DiskSpaceInfoManager", e.localizedMessage?: "no message")
            }
        }
        return null
    }

    private fun getInstalledPackages() = getAppsInfo().map { it.packageName }

    private fun getAppsInfo() =
        context.packageManager.getInstalledApplications(0)

    private fun getAppInfo(packageName: String) =
        context.packageManager.getApplicationInfo(packageName, 0)

    private fun getPackageStatsV41(packageName: String) {
        try {
            val pm = context.packageManager
            // The method is found by reflection at runtime. A lookup or invoke failure is caught
            // below, and that package is skipped.
            val getPackageSizeInfo =
                pm.javaClass.getMethod("getPackageSizeInfo", String::class.java, IPackageStatsObserver::class.java)
            getPackageSizeInfo.invoke(pm, packageName, object : IPackageStatsObserver.Stub() {
                override fun onGetStatsCompleted(packageStats: PackageStats, succeeded: Boolean) {
                    listAppDiskInfo.add(packageStats.toAppDiskInfo(packageName))
                    // write once every installed package has reported its stats
                    if (listAppDiskInfo.size >= packageNames.size)
                        writeAppDiskUsageFact(listAppDiskInfo)
                }
            })
        } catch (e: Exception) {
            android.util.Log.e("DiskSpaceInfoManager", e.localizedMessage?: "no message")
        }
    }

    /**
     * Serializes the whole list with Gson under one key in a single commit.
     */
    private fun writeAppDiskUsageFact(listAppDiskInfo: List<AppDiskInfo>) {
        deviceFacts.edit()
            .putJson(
                "applications_disk_usage",
                gson.toJsonTree(listAppDiskInfo)
            )
            .commit()
    }

    /**
     * Converts the StorageStats byte counts to KB.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun StorageStats.toAppDiskInfo(packageName: String): AppDiskInfo {
        return AppDiskInfo(
            appBytes = appBytes.toKB(),
            dataBytes = dataBytes.toKB(),
            cacheBytes = cacheBytes.toKB(),
            packageName = packageName
        )
    }

    /**
     * The app size here is the length of the APK at publicSourceDir. The data and cache figures
     * each add the internal and external sizes.
     */
    fun PackageStats.toAppDiskInfo(packageName: String): AppDiskInfo {
        return AppDiskInfo(
            appBytes = File(getAppInfo(packageName).publicSourceDir).length().toKB(),
            dataBytes = (dataSize + externalDataSize).toKB(),
            cacheBytes = (cacheSize + externalCacheSize).toKB(),
            packageName = packageName
        )
    }

    /**
     * Writes the overall disk fact first, then the per-app fact for the running API level, and
     * reports success.
     */
    override fun doWork(): Result {
        android.util.Log.d("DiskSpaceInfoManager", "writing disk usage facts")
        diskUsageFact()

        // apps disk usage is collected differently on Android 8 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appDiskUsageFact()
        } else {
            appDiskUsageFactV41()
        }

        return Result.success()
    }
}
