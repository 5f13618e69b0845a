/*
 * Declares how to list payloads and recursively delete one by numeric id.
 */
package com.selbenor.devicemanager.configuration

interface FileHandler {
    fun getPayloads(): Array<String>
    fun deleteRecursively(id: Int): Boolean
}
