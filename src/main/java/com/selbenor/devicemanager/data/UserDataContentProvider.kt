/*
 * Answers queries with the device identifier and the connected user's first and last name. These
 * values are gathered fresh on each query and handed to the base class's buildCursor for signature
 * checking and key filtering. The URI is ignored; only selection and its arguments shape the
 * result.
 */
package com.selbenor.devicemanager.data

import android.database.Cursor
import android.net.Uri

import com.selbenor.devicemanager.domain.GetConnectedUserUseCase
import com.fennevik.common.android.ContextUtils

import org.koin.android.ext.android.inject

class UserDataContentProvider : ReadOnlyKeyValueContentProvider() {
    private val getConnectedUserUseCase: GetConnectedUserUseCase by inject()

    companion object {
        private const val KEY_DEVICE_ID = "deviceid"
        private const val KEY_USER_FIRST_NAME = "firstName"
        private const val KEY_USER_LAST_NAME = "lastName"
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return buildUserInfoCursor(selection, selectionArgs)
    }


    private fun buildUserInfoCursor(
        selection: String?,
        selectionArgs: Array<String>?
    ): Cursor {
        val values = mutableMapOf<String, String>()
        // Each entry is added only when its source yields a value, so a missing context, a null
        // device id or no connected user drops those keys from the cursor.
        context?.let {
            ContextUtils.deviceId(it)?.let { id ->
                values[KEY_DEVICE_ID] = id
            }
        }
        // Reads the current value at query time without subscribing; both name keys are added
        // together or not at all.
        getConnectedUserUseCase.connectedUser.value?.let {
            values[KEY_USER_FIRST_NAME] = it.firstName
            values[KEY_USER_LAST_NAME] = it.lastName
        }

        return buildCursor(selection, selectionArgs, values)
    }
}
