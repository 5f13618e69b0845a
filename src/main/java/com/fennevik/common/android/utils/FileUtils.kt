package com.fennevik.common.android.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

object FileUtils {
    /**
     * The file a URI names: a file URI's own path, else its content copied into the cache
     * directory under the URI's last name.
     */
    fun getFile(context: Context, uri: Uri): File =
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            File(uri.path!!)
        } else {
            File(context.cacheDir, uri.lastPathSegment!!.substringAfterLast('/')).also { file ->
                context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        }
}
