/*
 * Builds an AddDeviceIdHeaderInterceptor from the deviceId of the ExecutionContext resolved from
 * Koin.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.common.context.ExecutionContext
import org.koin.core.definition.Definition

internal val AddDeviceIdHeaderInterceptorDefinition: Definition<AddDeviceIdHeaderInterceptor> = {
    AddDeviceIdHeaderInterceptor(deviceId = get<ExecutionContext>().deviceId)
}
