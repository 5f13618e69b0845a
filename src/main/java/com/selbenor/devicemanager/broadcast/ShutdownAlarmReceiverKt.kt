@file:JvmName("ShutdownAlarmReceiverKt")

package com.selbenor.devicemanager.broadcast

/**
 * Key string whose value is identical to the constant's name.
 */
const val KEY_SHUTDOWN_PARAMS = "KEY_SHUTDOWN_PARAMS"
