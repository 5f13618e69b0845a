package com.fennevik.scriptrunner.libraries

/**
 * Node's synchronous file calls, which the app and its scripts (as "fs") use on paths.
 */
interface FileSystemHelper {
    fun existsSync(path: String): Boolean
    fun readFileSync(path: String, encoding: String): String
    fun writeFileSync(path: String, content: String, encoding: String): Boolean
    /** True when the directory is there afterwards, made now or before. */
    fun mkdirSync(path: String): Boolean
    fun unlinkSync(path: String): Boolean
    fun unlinkRecursivelySync(path: String): Boolean
}
