package com.fennevik.scriptrunner.libraries

import com.fennevik.scriptrunner.InternalScriptExecutor
import com.fennevik.scriptrunner.ScriptLibrary

/**
 * The scripts' utilities. The runner itself gives them what this app's code names (context,
 * logger, global, __dirname); no further utility is named, so registering adds nothing.
 */
class UtilsLibrary : ScriptLibrary {
    override fun register(executor: InternalScriptExecutor) = Unit
}
