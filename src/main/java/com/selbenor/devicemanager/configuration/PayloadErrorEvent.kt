package com.selbenor.devicemanager.configuration

import com.fennevik.sqoolcommon.tracking.ProcessEvent

/**
 * Published under "download_error" when a payload could not be downloaded or verified.
 */
class PayloadErrorEvent(error: PayloadError) : ProcessEvent<PayloadError>("download_error", error)
