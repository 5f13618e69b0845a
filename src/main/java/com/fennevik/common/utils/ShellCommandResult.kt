package com.fennevik.common.utils

/**
 * runCommand sets out and err from a process that ran. They are null when it could not start.
 */
data class ShellCommandResult(
    val exitCode: Int,
    val out: String? = null,
    val err: String? = null
)
