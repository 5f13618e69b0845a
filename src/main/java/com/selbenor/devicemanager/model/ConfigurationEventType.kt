/*
 * Lists the three kinds a configuration event can carry.
 */
package com.selbenor.devicemanager.model

enum class ConfigurationEventType {
    UPDATE, EMPTY, NOT_READY
}
