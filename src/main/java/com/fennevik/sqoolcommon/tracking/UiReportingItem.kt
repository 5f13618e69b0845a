/*
 * Common contract for reporting rows. Each row supplies an integer view type, taken from
 * UiReportingType in the items shown.
 */
package com.fennevik.sqoolcommon.tracking

interface UiReportingItem {
    val viewType: Int
}
