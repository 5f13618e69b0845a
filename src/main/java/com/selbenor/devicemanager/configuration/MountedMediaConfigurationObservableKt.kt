@file:JvmName("MountedMediaConfigurationObservableKt")

package com.selbenor.devicemanager.configuration

import com.selbenor.devicemanager.model.PlatformEvent
import java.io.File

/**
 * Get the mounted media path from the given `PlatformEvent`.
 */
fun PlatformEvent.getMediaPath() = File(intent!!.data!!.path)
