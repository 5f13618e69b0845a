/*
 * Finds a script directory's entry file and reads its source. It also turns a possibly absent
 * result into a ScriptState.
 */
package com.fennevik.scriptrunner

import java.io.File

private const val ANDROID_SCRIPT_FILE_NAME = "index.android.js"
private const val SCRIPT_FILE_NAME = "index.js"

// The Android-specific script takes precedence over the generic one
val File.scriptFile: File
    get() = File(this, ANDROID_SCRIPT_FILE_NAME)
            .takeIf { it.exists() }
            ?: File(this, SCRIPT_FILE_NAME)

/**
 * Yields an empty string when neither index.android.js nor index.js exists.
 */
val File.scriptSource: String
    get() = scriptFile.takeIf { it.exists() }?.readText() ?: ""

/**
 * Checks run in order. A null result gives NOT_STARTED, and a missing endTime gives RUNNING. A
 * failed check gives SKIPPED. Ended, checked and performResult null gives FAILED.
 */
val ScriptExecutionResult?.state: ScriptState
    get() = this?.let {
        when {
            endTime == null -> ScriptState.RUNNING
            !checkResult -> ScriptState.SKIPPED
            performResult == true && exceptionResult.not() -> ScriptState.OK
            else -> ScriptState.FAILED
        }
    } ?: ScriptState.NOT_STARTED
