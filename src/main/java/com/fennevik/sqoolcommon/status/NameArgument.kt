package com.fennevik.sqoolcommon.status

/**
 * The arguments of a command that names one thing: {"name": "..."}.
 */
data class NameArgument(val name: String)
