package com.fennevik.sqoolcommon.tracking

/**
 * Title row; view type 1.
 */
data class Title(val value: String) : UiReportingItem {
    override val viewType: Int
        get() = UiReportingType.TITLE.type
}

/**
 * Subtitle row; view type 2.
 */
data class SubTitle(val value: String) : UiReportingItem {
    override val viewType: Int
        get() = UiReportingType.SUBTITLE.type
}

/**
 * Plain text row; view type 4.
 */
data class SimpleText(val value: String) : UiReportingItem {
    override val viewType: Int
        get() = UiReportingType.SIMPLE_TEXT.type
}
