/*
 * Publishes a list of payload statuses as a "payload_list" ProcessEvent.
 */
package com.selbenor.devicemanager.configuration

import com.fennevik.sqoolcommon.tracking.ProcessEvent

class PayloadStatusListEvent(list: List<PayloadStatus>) : ProcessEvent<List<PayloadStatus>>("payload_list", list)
