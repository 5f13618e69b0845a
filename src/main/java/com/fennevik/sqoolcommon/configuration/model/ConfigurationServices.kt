/*
 * Pairs service alternatives with the concrete service configurations as one immutable value.
 */
package com.fennevik.sqoolcommon.configuration.model

data class ConfigurationServices (
    val serviceAlternatives: ServiceAlternatives,
    val services: Services
)
