package com.fennevik.firstinstall

import java.io.File

data class InstallationContext(val path: File,
                               val stateFile: File = File(path, "state.ejson"),
                               val unitsFile: File = File(path, "units.jws")) {
    /**
     * True only if every step succeeds, and a missing file counts as success. If the recursive
     * delete fails, the other files are left untouched. A preserved state file stays in path.
     */
    fun clean(preserveState: Boolean = true) =
            ((if (preserveState) path.listFiles { file -> file != stateFile }.orEmpty().all { it.deleteRecursively() } else path.deleteRecursively())
                    && (!unitsFile.exists() || unitsFile.delete()) && (preserveState || !stateFile.exists() || stateFile.delete()))

    /**
     * Requires the units file but not the state file.
     */
    val exists: Boolean
        get() = path.exists() && path.isDirectory && unitsFile.exists() && unitsFile.isFile
}
