@file:JvmName("AndroidLoggingHandlerKt")

package com.fennevik.common.android.log

import android.util.Log
import com.fennevik.common.utils.DATEFORMAT_ISO_8601_WITH_MILLISEC
import java.io.StringWriter
import java.util.Date
import java.util.logging.LogRecord

/** Maximum tag length to be displayed. Longer tags are cut at the start */
internal const val TAG_MAX_LENGTH = 30
/** Regular expression to extract the logger's tag prefix */
private val TAG_PREFIX_EXP = "^.*\\.".toRegex()

fun LogRecord.shortFormat(sw: StringWriter) {
  // Append the method name if it exists
  sourceMethodName?.takeIf { it.isNotBlank() }?.let {
    sw.write("(")
    sw.write(it)
    sw.write("): ")
  }
  // Append the log message
  sw.write(message)
  // Append the throwable trace if exists
  thrown?.let {
    sw.write("\n")
    sw.write(Log.getStackTraceString(it))
  }
}

fun LogRecord.getShortFormat() = StringWriter().apply { shortFormat(this) }.toString()

/** Extract a log tag from a logger name, i.e. extract the last portion of the string delimited with dots (".")
e.g. `com.example.Clazz` => `Clazz` */
fun String.getLogTag(): String {
  // The pattern is greedy, so everything up to the last dot goes; a name without dots is kept
  // whole.
  val tag = replace(TAG_PREFIX_EXP, "")
  // Keeps the last 30 chars, e.g. a 35-char tag loses its first 5.
  return if (tag.length > TAG_MAX_LENGTH) tag.substring(tag.length - TAG_MAX_LENGTH) else tag
}

fun LogRecord.prefix(sw: StringWriter) {
  sw.write(synchronized(DATEFORMAT_ISO_8601_WITH_MILLISEC) { DATEFORMAT_ISO_8601_WITH_MILLISEC.format(Date(millis)) })
  sw.write(" [")
  // Seven fits "WARNING", the longest standard level name, keeping columns aligned.
  sw.write(level.name.padEnd(7))
  sw.write("] [")
  // Padding to the max tag length makes messages start at one column.
  sw.write(loggerName.getLogTag().padEnd(TAG_MAX_LENGTH))
  sw.write("]")
}

fun LogRecord.getLongFormat(): String {
  val sw = StringWriter()
  prefix(sw)
  sw.write(" ")
  shortFormat(sw)
  sw.write("\n")
  return sw.toString()
}
