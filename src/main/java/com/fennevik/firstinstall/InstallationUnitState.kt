/*
 * Tracks one installation unit's progress. Its mutable fields record payload verification, the
 * signature error kind, the run status, the script result and any exception as JSON. The unit can
 * also build the script context used to run its payload.
 */
package com.fennevik.firstinstall

import com.google.gson.JsonObject
import com.fennevik.scriptrunner.ScriptContext
import com.fennevik.scriptrunner.ScriptExecutionResult
import com.fennevik.scriptrunner.scriptSource
import com.fennevik.sqoolcommon.security.SignedDirectoryErrorType
import java.io.File

data class InstallationUnitState(val name: String, val description: String?,
                                 val payloadPath: String,
                                 val options: JsonObject?,
                                 var payloadStatus: PayloadStatus = PayloadStatus.NotVerified,
                                 var payloadErrorType: SignedDirectoryErrorType? = null,
                                 var status: InstallationUnitStatus = InstallationUnitStatus.NotStarted,
                                 var executionResult: ScriptExecutionResult? = null,
                                 var exception: JsonObject? = null) {

    /**
     * Resolves the unit's payload directory against base, so a relative directory becomes an
     * absolute path. All status fields keep their defaults.
     */
    constructor(base: String, installationUnit: InstallationUnit) : this(installationUnit.name, installationUnit.description,
            File(base).resolve(installationUnit.payloadDirectory).absolutePath, installationUnit.options)

    fun getScriptContext(): ScriptContext {
        val dir = File(payloadPath)
        return ScriptContext(dir, dir.scriptSource, name, options, "install", -1, description)
    }
}
