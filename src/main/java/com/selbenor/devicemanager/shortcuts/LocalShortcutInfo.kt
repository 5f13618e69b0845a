package com.selbenor.devicemanager.shortcuts

/**
 * Model of a shortcut with its action and its position (screen and cell).
 */
data class LocalShortcutInfo(
    val title: String,
    val action: String,
    val screenNumber: Int,
    val cellX: Int,
    val cellY: Int
)
