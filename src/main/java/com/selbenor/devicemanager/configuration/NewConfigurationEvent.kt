package com.selbenor.devicemanager.configuration

import com.selbenor.devicemanager.model.JarPayloadItem
import com.fennevik.sqoolcommon.tracking.ProcessEvent

/**
 * Event sent when we receive new configuration.
 */
class NewConfigurationEvent(value: Map<String, JarPayloadItem>) :
        ProcessEvent<Map<String, JarPayloadItem>>("new_configuration", value)
