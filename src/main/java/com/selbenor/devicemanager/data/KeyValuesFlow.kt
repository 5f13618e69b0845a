/*
 * Wraps a Preferences flow so that every collection routes each snapshot through
 * KeyValuesCollector, yielding a flow of raw key-value maps.
 */
package com.selbenor.devicemanager.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KeyValuesFlow(
    private val flow: Flow<Preferences>
) : Flow<Map<Preferences.Key<*>, Any>> {
    override suspend fun collect(collector: FlowCollector<Map<Preferences.Key<*>, Any>>) {
        flow.collect(KeyValuesCollector(collector))
    }
}
