package com.fennevik.scriptrunner.libraries

import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.ScriptLibrary
import com.fennevik.scriptrunner.register

/**
 * Gives scripts the global "fs" with the helper's calls (existsSync, readFileSync, writeFileSync,
 * mkdirSync, unlinkSync, unlinkRecursivelySync); the encoding defaults to utf-8.
 */
class FileSystemLibrary(private val helper: FileSystemHelper = FileSystemHelperImpl()) : ScriptLibrary {

    override fun register(executor: InternalScriptExecutor) {
        val runtime = executor.runtime
        V8Object(runtime).apply {
            runtime.add("fs", this)
            runtime.registerResource(this)
            register("existsSync") { _, args -> helper.existsSync(args.getString(0)) }
            register("readFileSync") { _, args -> helper.readFileSync(args.getString(0), args.encoding(1)) }
            register("writeFileSync") { _, args -> helper.writeFileSync(args.getString(0), args.getString(1), args.encoding(2)) }
            register("mkdirSync") { _, args -> helper.mkdirSync(args.getString(0)) }
            register("unlinkSync") { _, args -> helper.unlinkSync(args.getString(0)) }
            register("unlinkRecursivelySync") { _, args -> helper.unlinkRecursivelySync(args.getString(0)) }
        }
    }

    private fun V8Array.encoding(index: Int) =
        if (length() > index) getString(index) else "utf-8"
}
