/*
 * Decodes the JSON string stored under key in each Preferences snapshot into BlockedParameters and
 * forwards the result downstream, one emission per snapshot. A missing key yields null, and any
 * exception Gson throws while parsing is caught and also becomes null.
 */
package com.selbenor.devicemanager.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParameters
import kotlinx.coroutines.flow.FlowCollector
import java.lang.reflect.Type

class BlockedParametersJsonCollector(
    private val collector: FlowCollector<BlockedParameters?>,
    private val key: Preferences.Key<String>,
    private val store: DataStore<Preferences>,
    private val gson: Gson,
    private val type: Type
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val fromJson = value[key]?.let {
            try {
                gson.fromJson<BlockedParameters>(it, type)
            } catch (e: Throwable) {
                null
            }
        }
        collector.emit(fromJson)
    }
}
