/*
 * Models a result as success with data, error with an integer message and optional type, loading,
 * or none.
 */
package com.selbenor.devicemanager.utils

sealed class LiveDataResultState<out T> {
    data class Success<out T : Any>(val data: T) : LiveDataResultState<T>()
    data class Error(val errorMessage: Int, val errorType: Int? = null) :
        LiveDataResultState<Nothing>()

    object Loading : LiveDataResultState<Nothing>()
    object None : LiveDataResultState<Nothing>()
}
