/*
 * A WorkManager worker whose work is one call to cancelSupportUnblockParameters on the
 * Koin-injected BlockedParametersUseCase.
 */
package com.selbenor.devicemanager.configurableparameters.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParametersUseCase
import org.koin.java.KoinJavaComponent.inject

const val BLOCKED_PARAMETERS_DELAY: Long = 3600
const val BLOCKED_PARAMETERS_WORKER: String = "BLOCKED_PARAMETERS_WORKER"

class BlockedParametersWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val blockedParametersUseCase: BlockedParametersUseCase by inject(BlockedParametersUseCase::class.java)

    override suspend fun doWork(): Result {
        // Success is reported only after this call returns; if the call throws, doWork ends
        // without reaching the return.
        blockedParametersUseCase.cancelSupportUnblockParameters()

        return Result.success()
    }
}
