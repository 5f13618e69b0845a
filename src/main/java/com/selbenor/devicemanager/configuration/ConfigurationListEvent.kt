/*
 * A process event tagged "group" that carries a received configuration topic list.
 */
package com.selbenor.devicemanager.configuration

import com.fennevik.sqoolcommon.mqtt.ConfigurationItem
import com.fennevik.sqoolcommon.tracking.ProcessEvent

internal class ConfigurationListEvent(list: List<ConfigurationItem>) :
        ProcessEvent<List<ConfigurationItem>>("group", list)
