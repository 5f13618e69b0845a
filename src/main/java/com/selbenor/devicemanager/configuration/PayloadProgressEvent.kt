/*
 * Wraps a PayloadProgress built from the three constructor values in a ProcessEvent tagged
 * "download_progress".
 */
package com.selbenor.devicemanager.configuration

import com.fennevik.sqoolcommon.tracking.ProcessEvent

class PayloadProgressEvent(name: String, percent: Int, complete: Boolean) :
        ProcessEvent<PayloadProgress>("download_progress", PayloadProgress(name, percent, complete))
