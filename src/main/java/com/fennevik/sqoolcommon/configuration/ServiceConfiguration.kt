package com.fennevik.sqoolcommon.configuration

/**
 * An HTTP service of the services configuration: the base URL its clients call.
 */
data class ServiceConfiguration(val endPoint: String)
