package com.selbenor.devicemanager.configuration

import com.google.gson.Gson
import com.fennevik.common.utils.Digest
import com.fennevik.sqoolcommon.util.digest
import java.io.File

/**
 * Returns true only when the JSON digest differs. The file is written before the stored digest
 * changes, so a failed write keeps the old digest.
 */
internal fun <T> Gson.saveItemIfModified(item: T, file: File, digest: Digest): Boolean {
    val json = toJson(item)
    val newDigest = json.digest(digest.algorithm)
    if (newDigest != digest.digest) {
        file.writeText(json)
        digest.digest = newDigest
        return true
    }
    return false
}
