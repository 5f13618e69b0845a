package com.selbenor.devicemanager.model

/**
 * Carries a single ok flag and nothing else.
 */
data class QauldronModel(val ok: Boolean)
