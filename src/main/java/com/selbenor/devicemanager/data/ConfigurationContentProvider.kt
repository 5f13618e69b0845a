/*
 * Serves one read-only key-value pair: the GraphQL address built from the authentication endpoint
 * in the injected configuration stream. query picks the key filter from the URI path.
 * buildConfigurationCursor resolves the endpoint and builds the map. The base class's buildCursor
 * then applies the signature check and the key filtering.
 */
package com.selbenor.devicemanager.data

import android.database.Cursor
import android.net.Uri

import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices

import io.reactivex.Observable

import org.koin.android.ext.android.getKoinScope
import org.koin.core.qualifier.TypeQualifier

class ConfigurationContentProvider : ReadOnlyKeyValueContentProvider() {

    companion object {
        private const val KEY_GRAPHQL = "graphql"
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // The "/graphql" path ignores the caller's selection and forces a filter on the single
        // key; any other path passes the caller's selection through unchanged.
        return when (uri.path) {
            "/graphql" -> buildConfigurationCursor(COLUMN_KEY, arrayOf(KEY_GRAPHQL))
            else -> buildConfigurationCursor(selection, selectionArgs)
        }
    }

    private fun getEndpoint(): String {
        // blockingFirst blocks the querying thread until the configuration stream emits its first
        // value.
        return getKoinScope().get<Observable<ConfigurationServices>>(TypeQualifier(ConfigurationServices::class))
            .blockingFirst().services.authentication.endPoint
    }

    private fun buildConfigurationCursor(
        selection: String?,
        selectionArgs: Array<String>?
    ): Cursor {
        // The endpoint is resolved before buildCursor runs its signature check, so even a rejected
        // caller triggers the blocking lookup.
        return buildCursor(
            selection, selectionArgs, mapOf(
                KEY_GRAPHQL to getEndpoint() + "graphql/v1/graphql/"
            )
        )
    }
}
