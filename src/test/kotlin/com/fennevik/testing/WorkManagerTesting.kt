package com.fennevik.testing

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.impl.WorkManagerImpl

/**
 * Starts WorkManager for this test's application. Named as the app's process, its scheduler runs
 * the work at once.
 */
fun startWorkManager(application: Application, workerFactory: WorkerFactory? = null) {
    dropWorkManager()
    WorkManager.initialize(application, Configuration.Builder().setDefaultProcessName(Application.getProcessName())
        .apply { workerFactory?.let { setWorkerFactory(it) } }.build())
}

/**
 * WorkManager keeps its instance in statics, which outlive the test's application: each test that
 * starts one drops it when it ends, so the next test (or app) starts its own.
 */
fun dropWorkManager() {
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
}
