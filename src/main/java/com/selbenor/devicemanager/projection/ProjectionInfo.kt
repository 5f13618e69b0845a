/*
 * Mutable holder for a URL, screen state and error text, with defaults.
 */
package com.selbenor.devicemanager.projection

data class ProjectionInfo(var url: String = "", var screenOn: Boolean = false, var error: String = "undefined")
