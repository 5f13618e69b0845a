package com.fennevik.scriptrunner.libraries

import java.io.File
import java.nio.charset.Charset

class FileSystemHelperImpl : FileSystemHelper {

    override fun existsSync(path: String) = File(path).exists()

    override fun readFileSync(path: String, encoding: String) = File(path).readText(Charset.forName(encoding))

    override fun writeFileSync(path: String, content: String, encoding: String) = try {
        File(path).writeText(content, Charset.forName(encoding))
        true
    } catch (e: Exception) {
        false
    }

    override fun mkdirSync(path: String) = File(path).run { isDirectory || mkdirs() }

    override fun unlinkSync(path: String) = File(path).delete()

    override fun unlinkRecursivelySync(path: String) = File(path).deleteRecursively()
}
