/*
 * Null-tolerant emptiness and last-element helpers: a null or empty list has no last element, and
 * an empty list's last index is -1.
 */
package com.selbenor.devicemanager.utils

object CollectionUtils {
    fun isEmpty(array: ByteArray?) = array == null || array.isEmpty()
    fun isEmpty(list: List<*>?) = list == null || list.isEmpty()
    fun <T> last(list: List<T>?): T? = list?.lastOrNull()
    fun lastIndex(list: List<*>) = list.lastIndex
}
