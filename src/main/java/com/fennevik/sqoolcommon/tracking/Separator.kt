/*
 * List row with no data of its own, reporting the SEPARATOR view type, 0.
 */
package com.fennevik.sqoolcommon.tracking

class Separator : UiReportingItem {
    override val viewType: Int
        get() = UiReportingType.SEPARATOR.type
}
