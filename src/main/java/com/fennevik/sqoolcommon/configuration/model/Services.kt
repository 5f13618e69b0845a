/*
 * Holds one MQTT configuration and three service configurations in an immutable value whose
 * equality compares all four fields.
 */
package com.fennevik.sqoolcommon.configuration.model

import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.configuration.ServiceConfiguration

data class Services constructor(
    val mqtt: MQTTConfiguration,
    val qauldron: ServiceConfiguration,
    val logs: ServiceConfiguration,
    val authentication: ServiceConfiguration
)
