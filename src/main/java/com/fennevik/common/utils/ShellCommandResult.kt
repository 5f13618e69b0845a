package com.fennevik.common.utils

/**
 * The Process constructor always sets out and err. They are null only when built directly.
 */
data class ShellCommandResult(
    val exitCode: Int,
    val out: String? = null,
    val err: String? = null
) {
    // Output streams are read to the end before the exit code is queried.
    constructor(process: Process) : this(
        out = process.inputStream.bufferedReader().readText(),
        err = process.errorStream.bufferedReader().readText(),
        exitCode = process.exitValue()
    )
}
