/*
 * Lists the commands a GlobalConfigAction can enable through has.
 */
package com.selbenor.devicemanager.configuration

enum class GlobalConfigCommand constructor() {
    UPDATE_CONFIGURATIONS,
    RUN_CONFIGURATIONS,
    CLEAR_CONFIGURATIONS
}
