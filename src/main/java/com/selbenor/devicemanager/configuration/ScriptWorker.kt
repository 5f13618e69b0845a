package com.selbenor.devicemanager.configuration

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selbenor.devicemanager.model.TriggerType
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * A periodic script task: runs the configuration unit named by the task's "configurationUnit"
 * input under the schedule trigger; fails when the configuration holds no such unit.
 */
class ScriptWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters), KoinComponent {
    override fun doWork(): Result =
        if (get<ConfigurationUnitsManager>().run(inputData.getString("configurationUnit"), TriggerType.SCHEDULE.value))
            Result.success()
        else
            Result.failure()
}
