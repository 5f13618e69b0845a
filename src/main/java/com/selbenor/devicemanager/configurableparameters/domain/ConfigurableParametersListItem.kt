/*
 * Holds one parameter row's text, restriction key and enabled state.
 */
package com.selbenor.devicemanager.configurableparameters.domain

class ConfigurableParametersListItem(
    val title: String,
    val subtitle: String,
    val userManagerReference: String,
    val isEnabled: Boolean
)
