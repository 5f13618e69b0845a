package com.fennevik.common.android.log

import android.util.Log
import com.fennevik.common.utils.DATEFORMAT_ISO_8601_WITH_MILLISEC
import com.fennevik.common.utils.tryOrNull
import java.io.StringWriter
import java.util.Date
import java.util.logging.Formatter
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord

/**
 * A simplified logging handler for Android based on [Handler].
 */
class AndroidLoggingHandler : Handler() {

  init {
    // Runs in init so level and formatter are set before the first publish.
    configure()
  }

  private fun configure() {
    val manager = LogManager.getLogManager()
    val className = this.javaClass.name
    // A missing or unparseable property falls back to ALL, so nothing is filtered by default.
    level = tryOrNull { Level.parse(manager.getProperty("$className.level")) } ?: Level.ALL
    formatter =
        tryOrNull {
          // The named formatter class needs a public no-arg constructor.
          Class.forName(manager.getProperty("$className.formatter")).newInstance() as Formatter
        } ?: THE_FORMATTER
  }

  override fun publish(record: LogRecord) {
    // Checks both the handler level and any installed filter.
    if (!super.isLoggable(record)) return
    try {
      Log.println(getAndroidLevel(record.level), record.loggerName.getLogTag(), formatter.format(record))
    } catch (e: RuntimeException) {
      Log.e("AndroidLoggingHandler", "Error logging message.", e)
    }
  }

  override fun flush() {
    // Do nothing.
  }

  override fun close() {
    // Do nothing;
  }

  companion object {

    private val THE_FORMATTER = (object : Formatter() {

      override fun format(r: LogRecord): String = r.getShortFormat()
    })

    /**
     * Add an `AndroidLoggingHandler` to the root `Logger` if necessary.
     * If the root `Logger` already contains such a handler,
     * then this method reconfigures it with the latest JUL configuration.
     * @param reset If `true`, all the handlers of the root `Logger` are removed
     * and a new `AndroidLoggingHandler` will be added.
     * If `false` and the root `Logger` already contains an
     * `AndroidLoggingHandler`, a new `AndroidLoggingHandler` will not be added.
     */
    fun addAndroidHandler(reset: Boolean) {
      val rootLogger = LogManager.getLogManager().getLogger("")
      var alreadyHandler: AndroidLoggingHandler? = null
      rootLogger.handlers.forEach {
        when {
          // With reset, an existing AndroidLoggingHandler is removed too, so alreadyHandler stays
          // null and a fresh one is added.
          reset -> rootLogger.removeHandler(it)
          it is AndroidLoggingHandler -> alreadyHandler = it
        }
      }
      // configure returns Unit, so the add runs only when no handler was found.
      alreadyHandler?.configure() // reconfigure the existing handler
          ?: rootLogger.addHandler(AndroidLoggingHandler())
    }

    /**
     * Map JUL Levels to Android levels.
     * @param level JUL level.
     * @return the Android integer code.
     */
    internal fun getAndroidLevel(level: Level): Int {
      val intValue = level.intValue()
      return when {
        // CONFIG (700) lands on DEBUG; FINER and FINEST land on VERBOSE.
        intValue >= Level.SEVERE.intValue() -> Log.ERROR
        intValue >= Level.WARNING.intValue() -> Log.WARN
        intValue >= Level.INFO.intValue() -> Log.INFO
        intValue >= Level.FINE.intValue() -> Log.DEBUG
        else -> Log.VERBOSE
      }
    }
  }
}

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
