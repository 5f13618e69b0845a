/*
 * Callback the adapter fires on a row's switch click, with the switch's new checked state.
 */
package com.selbenor.devicemanager.configurableparameters

import com.selbenor.devicemanager.configurableparameters.domain.ConfigurableParametersListItem

interface ParametersSwitchListener {
    fun onConfigurableParameterSwitchClick(item: ConfigurableParametersListItem, isChecked: Boolean)
}
