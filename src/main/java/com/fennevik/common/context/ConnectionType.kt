/*
 * Classifies connection speed; every level except NONE counts as connected.
 */
package com.fennevik.common.context

enum class ConnectionType {
    NONE, SLOW, MEDIUM, FAST;

    val isConnected get() = this != NONE
}
