/*
 * Abstracts where the support code gets its device logs from, as one string.
 */
package com.selbenor.devicemanager.support

interface SupportRepository {

    fun getDeviceLogs(): String
}
