package com.fennevik.testing

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.impl.WorkManagerImpl

/**
 * Starts WorkManager for this test's application: it keeps its instance in a static, so each test
 * drops the previous one. Named as the app's process, its scheduler runs the work at once.
 */
fun startWorkManager(application: Application, workerFactory: WorkerFactory? = null) {
    WorkManagerImpl.setDelegate(null)
    WorkManager.initialize(application, Configuration.Builder().setDefaultProcessName(Application.getProcessName())
        .apply { workerFactory?.let { setWorkerFactory(it) } }.build())
}
