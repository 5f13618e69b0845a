/*
 * Adapts a Preferences flow into a flow of decoded BlockedParameters. Each collect starts its own
 * collection of the source flow and routes every snapshot through a fresh
 * BlockedParametersJsonCollector. Emissions therefore follow the source one for one, with null
 * standing for absent or unreadable JSON.
 */
package com.selbenor.devicemanager.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import com.selbenor.devicemanager.configurableparameters.domain.BlockedParameters
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.lang.reflect.Type

class BlockedParametersJsonFlow(
    private val flow: Flow<Preferences>,
    private val key: Preferences.Key<String>,
    private val store: DataStore<Preferences>,
    private val gson: Gson,
    private val type : Type
) : Flow<BlockedParameters?>  {
    override suspend fun collect(collector: FlowCollector<BlockedParameters?>) {
        flow.collect(
            BlockedParametersJsonCollector(
                collector,
                key,
                store,
                gson,
                type
            )
        )
    }
}
