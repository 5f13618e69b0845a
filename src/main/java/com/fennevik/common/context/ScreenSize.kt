package com.fennevik.common.context

/**
 * The screen's size in pixels.
 */
data class ScreenSize(val width: Int, val height: Int)
