/*
 * Three no-argument callbacks for client connect, disconnect and server error events.
 */
package com.selbenor.devicemanager.projection

interface IStreamerServiceListener {
    fun onClientConnected()
    fun onClientDisconnected()
    fun onServerError()
}
