package com.fennevik.common.android.log

import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * Simple formatter producing the long log format, prefixed with the date time, level and tag.
 */
class SimpleFormatter : Formatter() {

  /**
   * A null record yields an empty string; other output always ends with a newline.
   */
  override fun format(record: LogRecord?): String = record?.getLongFormat() ?: ""
}
