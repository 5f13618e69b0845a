/*
 * Lists the kinds of reporting rows, each with a fixed integer code from 0 to 5 that items return
 * as their viewType.
 */
package com.fennevik.sqoolcommon.tracking

enum class UiReportingType private constructor(t: Int) {
    SEPARATOR(0),
    TITLE(1),
    SUBTITLE(2),
    STATUS_ITEM(3),
    SIMPLE_TEXT(4),
    SERVER_STATUS_ITEM(5);

    val type: Int
    init {
        type = t
    }
}
