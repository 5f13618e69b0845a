/*
 * Picks the MQTT configuration out of a ConfigurationServices value by reading services.mqtt, and
 * serves as the map function in MqttConfigurationObservableFactory.
 */
package com.selbenor.devicemanager.injection

import com.fennevik.sqoolcommon.configuration.MQTTConfiguration
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices

internal object MqttConfigurationSelector : Function1<ConfigurationServices, MQTTConfiguration> {
    override fun invoke(configurationServices: ConfigurationServices): MQTTConfiguration {
        return configurationServices.services.mqtt
    }
}
