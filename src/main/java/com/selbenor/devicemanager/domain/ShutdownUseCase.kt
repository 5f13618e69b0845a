package com.selbenor.devicemanager.domain

import com.selbenor.devicemanager.broadcast.ShutdownParams

/**
 * Persists shutdown settings, then arms or clears the single shutdown alarm.
 */
interface ShutdownUseCase {
    /**
     * To schedule a device shutdown at a certain hour of the day and min
     * @param shutdownParams holds the hour of the day and the minute to trigger shutdown
     */
    suspend fun schedule(shutdownParams: ShutdownParams)
}

/**
 * Tag string whose value is the constant's own name.
 */
const val SHUTDOWN_WORK_TAG = "SHUTDOWN_WORK_TAG"
