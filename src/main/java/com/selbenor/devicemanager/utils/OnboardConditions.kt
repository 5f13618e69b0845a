/*
 * Groups four status flags with a service reference. isOk is true only when all four flags are
 * true, and it ignores the service.
 */
package com.selbenor.devicemanager.utils

import com.selbenor.devicemanager.api.QauldronService

data class OnboardConditions(
    val connected: Boolean,
    val screenOn: Boolean,
    val applicationInstalled: Boolean,
    val qauldronService: QauldronService,
    val enabled: Boolean
) {
    fun isOk() = connected && screenOn && applicationInstalled && enabled
}
