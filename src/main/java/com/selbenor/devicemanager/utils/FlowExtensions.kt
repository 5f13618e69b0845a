/*
 * Small Flow and StateFlow helpers for reading and changing device facts.
 */
package com.selbenor.devicemanager.utils

import com.selbenor.devicemanager.facts.DeviceFact
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.takeWhile

/**
 * The flow completes as soon as a map lacks the key. mapLatest casts that key's value to
 * DeviceFact, and consecutive equal facts are dropped.
 */
@ExperimentalCoroutinesApi
inline fun Flow<Map<*, *>>.filterUniqueLastValue(key: String): Flow<DeviceFact<*>> =
    takeWhile { it.containsKey(key) }.mapLatest { it[key] as DeviceFact<*> }.distinctUntilChanged()

/**
 * Stores the function's result computed from the current value.
 */
inline fun <T> MutableStateFlow<T>.update(function: (T) -> T) {
    value = function(value)
}
