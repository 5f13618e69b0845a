package com.selbenor.devicemanager.domain

/**
 * Tag string whose value is the constant's own name.
 */
const val SHUTDOWN_WORK_TAG = "SHUTDOWN_WORK_TAG"
