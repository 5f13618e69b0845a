package com.fennevik.testing

import java.io.InputStream
import java.util.logging.LogManager

/**
 * The JVM's log manager when the app runs under Robolectric: it takes the app's logging
 * configuration without its `handlers` line, since java.util.logging would build the app's Android
 * log handler outside the sandbox, where android.util.Log cannot print.
 */
class HostLogManager : LogManager() {
    override fun readConfiguration(ins: InputStream) =
        super.readConfiguration(ins.reader().readLines().filterNot { it.startsWith("handlers=") }.joinToString("\n").byteInputStream())
}
