/*
 * Immutable reporting row holding a value, a status text and an error flag, shown with view type
 * SERVER_STATUS_ITEM, 5.
 */
package com.fennevik.sqoolcommon.tracking

data class ServerStatusItem(
        val value: String,
        val status: String,
        val error: Boolean) : UiReportingItem {
    override val viewType: Int
        get() = UiReportingType.SERVER_STATUS_ITEM.type
}
