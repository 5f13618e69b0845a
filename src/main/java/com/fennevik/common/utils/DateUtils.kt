/*
 * Shared date patterns, formatters and helpers for parsing, formatting and comparing dates. Most
 * pattern formatters are built once through UTCFormat and pinned to UTC; the others use the
 * device's default zone. parseDate tries the shared formatters in a fixed order and finally falls
 * back to epoch seconds. safeDate builds fresh default-locale formatters on each call and returns
 * null instead of throwing. The other helpers do calendar arithmetic and null-tolerant comparisons
 * in the default zone.
 */
@file:JvmName("DateUtils")
@file:Suppress("unused")

package com.fennevik.common.utils

import com.fennevik.common.log.Log
import com.fennevik.common.log.LogData
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.abs
import kotlin.math.min

const val DATEFORMAT_ISO_8601_STR = "yyyy-MM-dd'T'HH:mm:ss'Z'"
const val DATEFORMAT_ISO_8601_WITH_MILLISEC_STR = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
const val DATEFORMAT_RFC_822_STR = "yyyy-MM-dd'T'HH:mm:ssZ"
const val DATEFORMAT_RFC_822_LIKE_STR = "yyyy-MM-dd'T'HH:mm:ss"
const val DATEFORMAT_RFC_822_REAL_STR = "E, d MMM yyyy HH:mm:ss Z"
const val DATEFORMAT_SIMPLE_FR_STR = "dd/MM/yyyy"
const val DATEFORMAT_SIMPLE_DAY_MONTH = "dd/MM/yyyy"
const val DATEFORMAT_SIMPLE_EN_STR = "yyyy-MM-dd"
const val DATEFORMAT_SIMPLE_WITH_TIME_STR = "yyyy-MM-dd HH:mm:ss"
const val TIMEZONE_UTC = "UTC"
const val DATE_FORMAT_YYYYMMDD_STR = "yyyyMMdd"

private const val LOG_LEVEL = 3
private const val TAG = "Extensions"

val FIFTEEN_MINUTES_MILIS: Long = TimeUnit.MINUTES.toMillis(15)
val TEN_MINUTES_MILLIS: Long = TimeUnit.MINUTES.toMillis(10)
val FOUR_HOURS_MILLIS: Long = TimeUnit.HOURS.toMillis(4)

val UTC_TIMEZONE: TimeZone = TimeZone.getTimeZone(TIMEZONE_UTC)

/**
 * Each access builds a new Locale.US formatter in UTC, so every val below that uses it owns its
 * own instance.
 */
val String.UTCFormat: DateFormat
    get() = SimpleDateFormat(this, Locale.US).apply {
        timeZone = TimeZone.getTimeZone(TIMEZONE_UTC)
    }

val DATEFORMAT_RFC_822_REAL: DateFormat = DATEFORMAT_RFC_822_REAL_STR.UTCFormat

/**
 * Time zone and pattern come from the JVM defaults when this file is first loaded, with no UTC
 * pinning.
 */
val DATEFORMAT_EN_US: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.MEDIUM,
        Locale.US
)

/**
 * Locale and time zone are both the defaults at load time, so output and parsing follow the device
 * settings.
 */
val DATEFORMAT_LOCAL_WITH_TIME: DateFormat =
        DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.MEDIUM
        )

val DATEFORMAT_ISO_8601: DateFormat = DATEFORMAT_ISO_8601_STR.UTCFormat

val DATEFORMAT_ISO_8601_WITH_MILLISEC: DateFormat =
        DATEFORMAT_ISO_8601_WITH_MILLISEC_STR.UTCFormat

val DATEFORMAT_RFC_822: DateFormat = DATEFORMAT_RFC_822_STR.UTCFormat

/**
 * Unlike the UTCFormat ones, this and the next three formatters parse and format in the default
 * time zone.
 */
val DATEFORMAT_RFC_822_LIKE: DateFormat =
        SimpleDateFormat(DATEFORMAT_RFC_822_LIKE_STR, Locale.US)

val DATEFORMAT_SIMPLE_EN: DateFormat =
        SimpleDateFormat(DATEFORMAT_SIMPLE_EN_STR, Locale.US)

val DATEFORMAT_SIMPLE_FR: DateFormat =
        SimpleDateFormat(DATEFORMAT_SIMPLE_FR_STR, Locale.FRANCE)

val DATEFORMAT_SIMPLE_WITH_TIME: DateFormat =
        SimpleDateFormat(DATEFORMAT_SIMPLE_WITH_TIME_STR, Locale.US)

/**
 * Patterns are tried in order, and the first that parses wins. parse(String) may stop before the
 * end of the input, so the zone-less and date-only patterns come after the stricter ones;
 * otherwise they would match the front of an ISO string and drop its zone. The shared formatters
 * keep state while they work, so parsing holds DATEFORMAT_ISO_8601_WITH_MILLISEC's lock, as
 * formatting with that one does.
 */
val String.parseDate: Date
    get() = synchronized(DATEFORMAT_ISO_8601_WITH_MILLISEC) { try {
        DATEFORMAT_ISO_8601.parse(this)
    } catch (ignored: ParseException) {
        try {
            DATEFORMAT_ISO_8601_WITH_MILLISEC.parse(this)
        } catch (ignored: ParseException) {
            try {
                DATEFORMAT_RFC_822.parse(this)
            } catch (ignored: ParseException) {
                try {
                    DATEFORMAT_RFC_822_LIKE.parse(this)
                } catch (ignored: ParseException) {
                    try {
                        DATEFORMAT_LOCAL_WITH_TIME.parse(this)
                    } catch (ignored: ParseException) {
                        try {
                            DATEFORMAT_SIMPLE_WITH_TIME.parse(this)
                        } catch (ignored: ParseException) {
                            try {
                                DATEFORMAT_SIMPLE_EN.parse(this)
                            } catch (ignored: ParseException) {
                                try {
                                    DATEFORMAT_SIMPLE_FR.parse(this)
                                } catch (ignored: ParseException) {
                                    try {
                                        DATEFORMAT_EN_US.parse(this)
                                    } catch (ignored: ParseException) {
                                        // final try: epoch in seconds
                                        try {
                                            // Reached only when every pattern fails. For example,
                                            // "1700000000" becomes 1700000000000 ms. Non-numeric
                                            // input makes toLong throw, and the input string is
                                            // kept as the RuntimeException message.
                                            Date(toLong() * 1000)
                                        } catch (t: Exception) {
                                            throw RuntimeException(this, t)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    } }

/**
 * Truncates now to local midnight, loads that instant back into the same calendar, and returns its
 * millis.
 */
fun getTodayMidnightTime(): Long = Calendar.getInstance().run {
    this.time.setDateToMidnight().also { date ->
        clear()
        time = date
    }
    timeInMillis
}

/**
 * A fresh default-zone calendar keeps the receiver unchanged; the result is the start of that
 * local day.
 */
fun Date.setDateToMidnight(): Date {
    return Calendar.getInstance().apply {
        clear()
        time = this@setDateToMidnight
        this[Calendar.HOUR_OF_DAY] = 0
        this[Calendar.MINUTE] = 0
        this[Calendar.SECOND] = 0
        this[Calendar.MILLISECOND] = 0
    }.time
}

/**
 * Seconds are set to 59 but milliseconds to 0, so instants in the day's last 999 ms fall after the
 * result.
 */
fun Date.setDateOneSecondBeforeMidnight(): Date {
    return Calendar.getInstance().apply {
        clear()
        time = this@setDateOneSecondBeforeMidnight
        this[Calendar.HOUR_OF_DAY] = 23
        this[Calendar.MINUTE] = 59
        this[Calendar.SECOND] = 59
        this[Calendar.MILLISECOND] = 0
    }.time
}

/**
 * Signed count of whole 24-hour blocks, truncated toward zero. 36 h gives 1, -36 h gives -1, and
 * 23 h gives 0, whatever the calendar days.
 */
fun Date.daysBetween(d2: Date): Int {
    return ((d2.time - this.time) / TimeUnit.DAYS.toMillis(1)).toInt()
}

/**
 * Counts calendar-day boundaries and never returns a negative. For the last day of a 365-day year
 * and the next Jan 1: result starts at 1, the loop steps back a year and adds 365 (366), then the
 * earlier day 365 is subtracted, giving 1.
 */
fun Date.daysBetweenDates(otherDate: Date): Int {
    var date = GregorianCalendar().apply {
        this.setTime(this@daysBetweenDates)
    }

    var otherCalendar = GregorianCalendar().apply {
        this.setTime(otherDate)
    }

    val currentYear = date[Calendar.YEAR]
    val otherYear = otherCalendar[Calendar.YEAR]
    if (currentYear == otherYear) {
        val currentDay = date[Calendar.DAY_OF_YEAR]
        val otherDay = otherCalendar[Calendar.DAY_OF_YEAR]
        return abs(currentDay - otherDay)
    }

    if (otherYear > currentYear) {
        // Swaps the two calendars: also assigns the old date to otherCalendar and returns the old
        // otherCalendar into date.
        date = otherCalendar.also { otherCalendar = date }
    }

    // from here on, date holds the later year
    var result: Int = date[Calendar.DAY_OF_YEAR]
    while (date[Calendar.YEAR] > otherCalendar[Calendar.YEAR]) {
        // Moves the later calendar back a year and adds that year's length, so leap years count
        // 366.
        date.add(Calendar.YEAR, -1)
        result += date.getActualMaximum(Calendar.DAY_OF_YEAR)
    }
    val day_other_date = otherCalendar[Calendar.DAY_OF_YEAR]
    result -= day_other_date
    return result
}

/**
 * Compares year and day-of-year in the default zone; if either side is null, it returns false.
 */
fun Date?.isSameDay(otherDate: Date?): Boolean {
    return when {
        this == null || otherDate == null -> false
        else -> {
            val cal1 = Calendar.getInstance().apply { time = this@isSameDay }
            val cal2 = Calendar.getInstance().apply { time = otherDate }
            (cal1[Calendar.YEAR] == cal2[Calendar.YEAR] && cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR])
        }
    }
}

/**
 * A null receiver gives false.
 */
fun Date?.isToday() = isSameDay(Date())

fun Date.isNotToday() = !isToday()

/**
 * True only when the argument is strictly later than the receiver; null on either side gives
 * false.
 */
fun Calendar?.isAfter(endDate: Calendar?) = this != null && endDate != null && endDate.after(this)

fun Date?.isAfter(endDate: Date?) = this != null && endDate != null && endDate.after(this)

/**
 * True only when the argument is strictly earlier than the receiver; null on either side gives
 * false.
 */
fun Calendar?.isBefore(endDate: Calendar?) = this != null && endDate != null && endDate.before(this)

fun Date?.isBefore(endDate: Date?) = this != null && endDate != null && endDate.before(this)

/**
 * Milliseconds elapsed since this calendar's time, capped at four hours. One hour ago gives
 * 3600000, five hours ago gives 14400000, and a future time or null also gives 14400000.
 */
val Calendar?.fourHoursAfter: Long
    get() {
        if (this != null) {
            val delta = Calendar.getInstance().timeInMillis - this.timeInMillis
            return when {
                delta < 0 -> FOUR_HOURS_MILLIS
                else -> min(delta, FOUR_HOURS_MILLIS)
            }
        }
        return FOUR_HOURS_MILLIS
    }

fun Date.getDateOutFor(nightsCount: Int): Date {
    val calendar = Calendar.getInstance()
    with(calendar) {
        time = this@getDateOutFor
        // Adding to DAY_OF_MONTH rolls into later months and years; a negative count moves back.
        add(Calendar.DAY_OF_MONTH, nightsCount)
    }
    return calendar.time
}

/**
 * New formatters on each access avoid sharing state. "dd MMM yyyy" reads month names in the
 * default locale. When all four patterns fail, a SEVERE record is written only if both the global
 * logger and the caller-class logger accept that level, and null is returned.
 */
val String.safeDate: Date?
    get() = try {
        SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).parse(this)
    } catch (e: ParseException) {
        try {
            SimpleDateFormat(DATEFORMAT_RFC_822_LIKE_STR, Locale.getDefault()).parse(this)
        } catch (e2: ParseException) {
            try {
                SimpleDateFormat(DATEFORMAT_SIMPLE_FR_STR, Locale.getDefault()).parse(this)
            } catch (e3: ParseException) {
                try {
                    SimpleDateFormat(DATEFORMAT_SIMPLE_WITH_TIME_STR, Locale.getDefault()).parse(this)
                } catch (e4: ParseException) {
                    val level = Level.SEVERE
                    if (Logger.getGlobal().isLoggable(level)) {
                        val logData: LogData = Log.getLogData(3)
                        tryOrNull { Logger.getLogger(logData.className) }
                                ?.takeIf { it.isLoggable(level) }
                                ?.logp(level, logData.className, logData.toString(), "Resa Date parsing error", e4)
                    }
                    null
                }
            }
        }
    }

/**
 * Returns an empty string for a null date, a null formatter or any exception thrown while
 * formatting.
 */
fun Date?.formatDate(df: SimpleDateFormat?): String {
    var dateStr = ""
    if (this != null && df != null) {
        try {
            dateStr = df.format(this)
        } catch (ignored: Exception) {
        }
    }
    return dateStr
}

/**
 * The receiver is the pattern. A null or blank zone gives an empty string; an unknown zone ID
 * makes TimeZone.getTimeZone fall back to GMT.
 */
fun String.formatTime(cal: Calendar,
                      timezone: String?,
                      locale: Locale = Locale.getDefault()): String {
    return if (!timezone.isNullOrBlank()) {
        dateFormatter(locale).apply {
            this.timeZone = TimeZone.getTimeZone(timezone)
        }.let {
            cal.time.formatDate(it)
        }
    } else {
        ""
    }
}

/**
 * An invalid pattern makes SimpleDateFormat throw, and then "yyyy/MM/dd" is used instead.
 */
fun String.dateFormatter(locale: Locale = Locale.getDefault()): SimpleDateFormat =
        try {
            SimpleDateFormat(this, locale)
        } catch (e: Exception) {
            SimpleDateFormat("yyyy/MM/dd", locale)
        }

@get:Throws(ParseException::class)
val String.dateFromStringUs: Date
    get() = SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(this)

fun Int.addYearsToCurrentDate(): Date {
    // Counts from the current moment; a negative receiver moves back in time.
    val calendar = Calendar.getInstance().apply { add(Calendar.YEAR, this@addYearsToCurrentDate) }
    return calendar.time
}

/**
 * Lets an Int level act as a call, as in 2 { "msg" }. The message lambda runs only when the level
 * is at most 3, and the entry is always written at LOG_LEVEL.
 */
private operator fun Int.invoke(message: () -> String) {
    if (this <= LOG_LEVEL) {
        Log.log(LOG_LEVEL, TAG, message())
    }
}

private operator fun Int.invoke(t: Throwable, message: () -> String) {
    if (this <= LOG_LEVEL) {
        Log.log(LOG_LEVEL, TAG, message(), t)
    }
}
