/*
 * Immutable reporting row with the same fields as ServerStatusItem, told apart only by view type
 * STATUS_ITEM, 3.
 */
package com.fennevik.sqoolcommon.tracking

data class StatusItem(val value: String,
                      val status: String,
                      val error: Boolean) : UiReportingItem {
    override val viewType: Int
        get() = UiReportingType.STATUS_ITEM.type
}
