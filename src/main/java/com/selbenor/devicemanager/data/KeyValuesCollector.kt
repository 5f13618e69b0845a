/*
 * Turns each Preferences snapshot it receives into the key-to-value map from asMap and passes it
 * downstream.
 */
package com.selbenor.devicemanager.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class KeyValuesCollector(private val collector: FlowCollector<Map<Preferences.Key<*>, Any>>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.asMap())
    }
}
