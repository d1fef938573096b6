/*
 * Keeps an app-wide clock that corrects the device time by an offset learned from a server reply,
 * and turns timestamps into display strings. setAppContext loads locale formats and zone offsets,
 * registers for system time, date, zone and locale broadcasts, asks the server for its time, and
 * schedules a tick at the next local midnight. Offsets, labels and formats sit in shared mutable
 * fields that those broadcasts and the server reply rewrite. Changes are announced with the app's
 * own clock-changed and day-changed broadcasts, which screens receive through
 * registerDateTimeReceiver. Most formatters shift a UTC value by the device offset and print it
 * with a formatter fixed to UTC, so the printed wall time is local.
 */
package ellevio.singletons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat.getBestDateTimePattern
import android.text.format.DateFormat.getDateFormat
import android.text.format.DateFormat.getTimeFormat
import android.text.format.DateFormat.is24HourFormat
import android.text.format.DateUtils
import androidx.core.content.ContextCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.min
import ellevio.api.OneShotApi
import ellevio.messenger.AuthStorage
import ellevio.utils.breakInDebug
import ellevio.utils.capitalize
import ellevio.utils.currentStackTrace
import ellevio.utils.withActions

/**
 * Single shared instance, so every caller sees the same server offset, zone offsets and formats.
 */
object Clock {

    /**
     * Picks the layout in formatCallTS: CALL_DETAILS gives a date label plus seconds on one line,
     * CALL_LIST gives the short time with a date line below unless the call was today.
     */
    enum class CallTimeStampFormat {
        CALL_DETAILS,
        CALL_LIST,
    }

    private const val TAG = "TimeMachine"
    /**
     * Sentinel passed to onDeltaChanged in place of a real offset to mean the server time request
     * failed; it triggers a retry instead of being stored.
     */
    private const val DELTA_ERROR_VALUE: Long = 1152921500311879680L

    val ACTION_CLOCK_CHANGED = "ellevio.intent.action.TIME_SET"
    val ACTION_DAY_CHANGED = "ellevio.intent.action.DAY_CHANGED"

    /**
     * Milliseconds added to the device clock by utc(); stays 0 until a server reply differs by
     * more than 10 s.
     */
    private var serverDelta: Long = 0L

    /**
     * English fallbacks used until updateFormats replaces both with string resources.
     */
    private var today = "today"
    private var yesterday = "yesterday"

    /**
     * An empty timeZone leaves the formatter on the device default zone, which is what the date
     * parsers rely on.
     */
    fun buildFormat(format: String, timeZone: String = ""): SimpleDateFormat {
        val dateFormatwithZone = SimpleDateFormat(
            format,
            Locale.getDefault(Locale.Category.FORMAT)
        )
        if (timeZone.isNotEmpty()) {
            dateFormatwithZone.timeZone =
                TimeZone.getTimeZone(timeZone)
        }
        return dateFormatwithZone
    }

    /**
     * These formatters print raw values in UTC; callers pass either plain UTC or a value already
     * shifted to local wall time.
     */
    private val logFormat = buildFormat("yyyy.MM.dd HH:mm:ss.SSS", "UTC")
    private val logFileNameFormat = buildFormat("yyyy-MM-dd_HH-mm-ss", "UTC")
    private val missedCallTimestamp = buildFormat("HH:mm dd.MM", "UTC")
    private val qualityTimestamp = buildFormat("HH:mm:ss", "UTC")

    /**
     * Replaced by locale-aware formatters in updateFormats but kept on UTC, because the values
     * they print are pre-shifted by timezoneDelta.
     */
    private var dateFormat: java.text.DateFormat = buildFormat("yyyy.MM.dd", "UTC")
    private var timeFormat: java.text.DateFormat = buildFormat("HH:mm", "UTC")
    private var timeLongFormat: java.text.DateFormat = buildFormat("HH:mm:ss", "UTC")
    private var monthYearFormat: java.text.DateFormat = buildFormat("LLLL yyyy", "UTC")

    /**
     * No zone is set, so parsing uses the device zone. The first format that parses wins, so
     * two-digit-year patterns come first; they also read a four-digit year literally.
     */
    private val dateParsers = arrayOf(
        buildFormat("yy-MM-dd"),
        buildFormat("yy.MM.dd"),
        buildFormat("yyyy-MM-dd"),
        buildFormat("yyyy.MM.dd"),
        buildFormat("yy/MM/dd"),
        buildFormat("MMM dd, yyyy")
    )

    /**
     * Device zone offset in ms, including daylight saving at the moment of the last updateFormats;
     * the 3 here is only the value before that first call.
     */
    internal var timezoneDelta = 3L
    private var timezoneMskDelta = 3L


    /**
     * updateFormats runs first for every action, so a locale change, which has no branch below,
     * still refreshes labels and formats.
     */
    private val timeChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFormats()
            when (intent.action) {
                // A zone change moves local midnight, so the day tick is rescheduled; the server
                // offset stays valid because UTC did not move.
                Intent.ACTION_TIMEZONE_CHANGED -> { sendInappBroadcast(ACTION_CLOCK_CHANGED); startDayChecking() }
                // A manual time or date change makes the stored server offset stale, so the server
                // time is requested again.
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED -> { updateServerTS(context) }
            }
        }
    }

    /**
     * Main-looper handler, so the retry and midnight runnables run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Current retry delay for a failed server time request; reset to 0 after any successful reply.
     */
    private var httpErrorDelay = 0L

    val utcTimeZone: TimeZone = TimeZone.getTimeZone("UTC")


    /**
     * Takes a measured offset, stores it, tells the app and reschedules the midnight tick; the
     * error sentinel instead schedules another request.
     */
    private fun onDeltaChanged(context: Context, newDelta: Long) {
        if (newDelta == DELTA_ERROR_VALUE) {
            // Backoff grows by one minute per failure up to five: 60 s, 120 s, 180 s, 240 s, 300
            // s, then 300 s again.
            httpErrorDelay = min(5 * 60 * 1000L, httpErrorDelay + 60 * 1000)
            handler.postDelayed({ updateServerTS(context) }, httpErrorDelay)
            return
        }
        httpErrorDelay = 0
        // Differences up to 10 s are treated as no skew, so small network or clock jitter does not
        // shift app time; for example 8000 gives 0 and -15000 is kept.
        val realDelta = if (abs(newDelta) > 10 * 1000)
            newDelta else 0L

        Log.i(TAG, "serverDelta value changed: $serverDelta >> $realDelta")

        serverDelta = realDelta
        sendInappBroadcast(ACTION_CLOCK_CHANGED)
        startDayChecking()
    }

    /**
     * Asks the server for its time and hands onDeltaChanged either the difference from the device
     * clock or the error sentinel.
     */
    private fun updateServerTS(context: Context) {
        try {
            // capture the device time before the request is sent
            val utcBefore = system()
            val action = OneShotApi.Time()
                .onSuccess { _, lastModified ->
                    var newDelta = DELTA_ERROR_VALUE
                    try {
                        // A null lastModified fails the non-null assertion and is caught below,
                        // leaving newDelta as the sentinel; the value may arrive in seconds or
                        // milliseconds.
                        val serverTime = valueToUnixTimeMilliseconds(lastModified!!)
                        // Example: a server time of 1,700,000,030,000 against a device reading of
                        // 1,700,000,000,000 gives a delta of 30,000 ms, which is kept because it
                        // is above 10 s.
                        newDelta = serverTime - utcBefore
                        Log.d(TAG, "new serverDelta: $newDelta, serverTime: $serverTime, utc: $utcBefore")
                    } catch (t: Throwable) {
                        Log.e(TAG, t)
                    }
                    onDeltaChanged(context, newDelta)
                }
                .onError { _, error ->
                    Log.e(TAG, error.message)
                    // Network errors take the same backoff path as an unparsable reply.
                    onDeltaChanged(context, DELTA_ERROR_VALUE)
                }

            // the request is sent without authentication
            OneShotApi.run(
                context, TAG, action, null, AuthStorage.emptyCredentials
            )
        } catch (t: Throwable) {
            // A failure while building or sending the request is only printed, and no retry is
            // scheduled for it.
            println("$TAG E/${t.message}")
        }
    }

    /**
     * Reloads locale-dependent formats, the today and yesterday labels, and both zone offsets from
     * the app instance.
     */
    private fun updateFormats() {
        val context = App.instance
        dateFormat = getDateFormat(context).also { it.timeZone = TimeZone.getTimeZone("UTC") }
        timeFormat = getTimeFormat(context).also { it.timeZone = TimeZone.getTimeZone("UTC") }
        // Chooses a seconds pattern with H for 24-hour clocks or h for 12-hour clocks, best-fit to
        // the current locale.
        timeLongFormat = buildFormat(
            getBestDateTimePattern(
                Locale.getDefault(),
                if (is24HourFormat(context)) "Hms" else "hms"
            ), "UTC"
        )
        monthYearFormat = buildFormat("LLLL yyyy", "UTC")
        today = context.resources.getString(R.string.date_today)
        yesterday = context.resources.getString(R.string.date_yesterday)
        // Read at the current instant, so after a daylight saving switch this stays stale until a
        // zone, time, date or locale broadcast calls updateFormats again.
        timezoneDelta =
            TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()
        // Fixed GMT+03:00 zone, so this is always 10,800,000 ms.
        timezoneMskDelta =
            TimeZone.getTimeZone("GMT+03:00").getOffset(System.currentTimeMillis()).toLong()
    }

    /**
     * Lets a screen listen for this object's clock and day changes; not exported, since
     * sendInappBroadcast only targets this package.
     */
    fun registerDateTimeReceiver(context: Context, receiver: BroadcastReceiver) {
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter().withActions(
                ACTION_CLOCK_CHANGED,
                ACTION_DAY_CHANGED
            ), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Must run once at startup: formats and offsets are loaded before the server request and the
     * midnight tick, both of which use local().
     */
    fun setAppContext(context: Context) {
        updateFormats()

        // Exported so the system time, date, zone and locale broadcasts can reach this receiver.
        ContextCompat.registerReceiver(
            context, timeChangeReceiver, IntentFilter().withActions(
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_LOCALE_CHANGED
            ), ContextCompat.RECEIVER_EXPORTED
        )
        updateServerTS(context)
        startDayChecking()
    }

    fun system(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Device time corrected by serverDelta; when that sum is below 1 it returns 1 instead.
     */
    fun utc(): Long {
        return (system() + serverDelta).also { if (it < 1L) { serverDelta -= (it + 1L); return 1L } }
    }

    fun utcDate() = Date(utc())

    fun local() = utcToLocal(utc())

    /**
     * Converts between UTC and local wall-clock milliseconds by adding or removing timezoneDelta;
     * the day helpers below expect the local form.
     */
    fun utcToLocal(ms: Long) = ms + timezoneDelta
    fun localToUtc(ms: Long) = ms - timezoneDelta

    /**
     * Same shift with the fixed GMT+03:00 offset, independent of the device zone.
     */
    fun utcToMsk(ms: Long) = ms + timezoneMskDelta
    fun mskToUtc(ms: Long) = ms - timezoneMskDelta

    fun localDate() = Date(local())

    /**
     * Prints the given ms in UTC without shifting, while the file-name stamp below shifts to local
     * first.
     */
    fun logTimeStamp(ms: Long): String = logFormat.format(Date(ms))

    fun timeStampForFileName(): String = logFileNameFormat.format(Date(local()))

    /**
     * getDateSpan counts whole local days between today and the value, so 0 means today and 1
     * yesterday; for example local() at day 10 plus 1 h and a value at day 9 plus 23 h give 10 - 9
     * = 1, and future values give negatives.
     */
    fun isToday(localMillis: Long) = getDateSpan(localMillis) == 0L

    fun isYesterday(localMillis: Long) = getDateSpan(localMillis) == 1L

    /**
     * Floors local millis to a whole day; this works only because local values are offset so that
     * local midnight is a multiple of the day length.
     */
    fun startOfTheDay(localMillis: Long) = localMillis - (localMillis % DateUtils.DAY_IN_MILLIS)

    fun endOfTheDay(localMillis: Long) =
        localMillis - (localMillis % DateUtils.DAY_IN_MILLIS) + DateUtils.DAY_IN_MILLIS - 1

    fun startOfTheNextDay(localMillis: Long) =
        localMillis - (localMillis % DateUtils.DAY_IN_MILLIS) + DateUtils.DAY_IN_MILLIS

    /**
     * Shifts to local, floors to local midnight, shifts back; with a 3 h offset, 22:00 UTC on day
     * N becomes 01:00 local on day N+1, floors to 00:00, and returns 21:00 UTC on day N.
     */
    fun startOfTheDayUtc(utcMillis: Long = utc()): Long =
        localToUtc(utcToLocal(utcMillis) / DateUtils.DAY_IN_MILLIS * DateUtils.DAY_IN_MILLIS)

    fun endOfTheDayUtc(utcMillis: Long = utc()): Long = startOfTheDayUtc(utcMillis) + DateUtils.DAY_IN_MILLIS - 1

    /** @param timeStart - unix timestamp milliseconds
     * @param timeEnd - milliseconds
     * @return span in days */
    fun getDaysSpan(timeStart: Long, timeEnd: Long): Long =
        (timeEnd - timeStart) / DateUtils.DAY_IN_MILLIS

    /** @param localMillis - local time milliseconds
     * @return span in days */
    fun getDateSpan(localMillis: Long) = local() / DateUtils.DAY_IN_MILLIS - localMillis / DateUtils.DAY_IN_MILLIS

    /**
     * Whole minutes from utcMillis to the corrected now, truncated toward zero.
     */
    fun getMinutesAfter(utcMillis: Long) = (utc() - utcMillis) / 60_000L

    /**
     * Shows the today or yesterday label, or the full date for older values, followed by the local
     * time; any exception yields a raw "UTC:" string.
     */
    fun formatDateTime(utcMillis: Long): String = try {
        // Passing through valueToUnixTimeMilliseconds also lets a value given in seconds be
        // scaled, though the offset was already added in milliseconds.
        val localMillis = valueToUnixTimeMilliseconds(utcToLocal(utcMillis))
        val span = getDateSpan(localMillis)
        if (span == 0L) {
            "$today, ${timeFormat.format(localMillis)}"
        } else if (span == 1L) {
            "$yesterday, ${timeFormat.format(localMillis)}"
        } else {
            "${dateFormat.format(localMillis)}, ${timeFormat.format(localMillis)}"
        }
    } catch (e: Exception) {
        Log.e(TAG, e)
        "UTC: $utcMillis"
    }

    /**
     * Chat list label: time for today, the yesterday label, weekday plus short date for 2 to 7
     * days back, else the numeric date.
     */
    fun formatChatLastMessageTime(utcMillis: Long): String = try {
        val localMillis = valueToUnixTimeMilliseconds(utcToLocal(utcMillis))
        val span = getDateSpan(localMillis)
        if (span == 0L) {
            timeFormat.format(localMillis)
        } else if (span == 1L) {
            yesterday
        } else if ((2..7).contains(span)) {
            // DateUtils formats in the device zone, so the local value is shifted back to true UTC
            // before it is passed in.
            DateUtils.formatDateTime(
                null, localToUtc(localMillis),
                DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_ABBREV_MONTH
            )
        } else {
            dateFormat.format(localMillis)
        }
    } catch (e: Exception) {
        Log.e(TAG, e)
        "UTC: $utcMillis"
    }

    /**
     * Same day buckets as the chat list, but today shows the label rather than a time, and the
     * value is not passed through the seconds check.
     */
    fun formatChatDateSeparatorTime(utcMillis: Long): String = try {
        val localMillis = utcToLocal(utcMillis)
        val span = getDateSpan(localMillis)
        if (span == 0L) {
            today
        } else if (span == 1L) {
            yesterday
        } else if ((2..7).contains(span)) {
            DateUtils.formatDateTime(
                null, localToUtc(localMillis),
                DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_ABBREV_MONTH
            )
        } else {
            dateFormat.format(localMillis)
        }
    } catch (e: Exception) {
        Log.e(TAG, e)
        "UTC: $utcMillis"
    }

    /**
     * Month name in standalone form plus year, capitalized for use as a heading.
     */
    fun formatDateMonth(utcMillis: Long): String = try {
        monthYearFormat.format(utcToLocal(utcMillis)).capitalize()
    } catch (e: Exception) {
        Log.e(TAG, e)
        "UTC: $utcMillis"
    }

    /**
     * These two catch failures without logging them.
     */
    fun formatChatMediaDate(utcMillis: Long): String = try {
        dateFormat.format(utcToLocal(utcMillis))
    } catch (e: Exception) {
        "UTC: $utcMillis"
    }

    fun formatChatMediaTime(utcMillis: Long): String = try {
        timeFormat.format(utcToLocal(utcMillis))
    } catch (e: Exception) {
        "UTC: $utcMillis"
    }

    fun formatChatMessageTime(utcMillis: Long): String = try {
        val localMillis = utcToLocal(utcMillis)
        timeFormat.format(localMillis)
    } catch (e: Exception) {
        Log.e(TAG, e)
        "UTC: $utcMillis"
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, so 1 h, 2 min, 5 s and "1:02:05"; 125,000 ms gives
     * "2:05" with no hour field.
     */
    fun formatElapsedTime(elapsedMs: Long): String {

        val timeSeconds = elapsedMs / 1000
        val hours = timeSeconds / 3600
        val minutes = (timeSeconds / 60) % 60
        val seconds = timeSeconds % 60

        return if (hours > 0)
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        else
            String.format("%d:%02d", minutes, seconds)
    }

    /**
     * Setting the package keeps the broadcast inside this app.
     */
    private fun sendInappBroadcast(action: String) {
        val context = App.instance
        val intent = Intent(action).apply { `package` = context.packageName }
        context.sendBroadcast(intent)
    }

    /**
     * Fires at each local midnight, tells the app, then schedules the following midnight.
     */
    private val currentDayChangeTick = Runnable {
        sendInappBroadcast(ACTION_DAY_CHANGED)
        startDayChecking()
    }

    private fun startDayChecking() {
        // Drops any pending tick, so repeated calls leave exactly one scheduled.
        handler.removeCallbacks(currentDayChangeTick)
        val localTime = local()
        // Waits until 700 ms after the next local midnight; at local 23:59:00 that is 60,700 ms.
        handler.postDelayed(
            currentDayChangeTick,
            startOfTheNextDay(localTime) + 700L - localTime
        )
    }

    /**
     * Always shows hours: 59 s gives "0:00:59"; negative input gives a dash.
     */
    fun formatDurationFull(durationSeconds: Long): String {
        if (durationSeconds < 0L)
            return " – "
        return String.format(
            "%d:%02d:%02d", durationSeconds / 3600, durationSeconds % 3600 / 60,
            durationSeconds % 60
        )
    }

    fun formatDuration(durationSeconds: Long): String {
        if (durationSeconds < 0L)
            return " – "
        // Hours appear only from one hour up: 59 gives "00:59", 3600 gives "1:00:00".
        return if (durationSeconds >= 3600L)
            String.format(
                "%d:%02d:%02d", durationSeconds / 3600, durationSeconds % 3600 / 60,
                durationSeconds % 60
            )
        else
            String.format("%02d:%02d", durationSeconds % 3600 / 60, durationSeconds % 60)
    }

    /**
     * Null counts as zero and gives "00:00"; minutes are not wrapped, so 3,725,000 ms gives
     * "62:05".
     */
    fun formatDurationMinutes(durationMillisec: Long?): String {
        if (durationMillisec != null && durationMillisec < 0L)
            return " – "
        // Rounds to the nearest second: 1500 ms becomes 2.
        val durationSecond = Math.round((durationMillisec ?: 0L).toFloat() / 1000)
        return String.format("%02d:%02d", durationSecond / 60, durationSecond % 60)
    }

    /**
     * Builds call timestamps from local wall time; on any exception it returns the raw "UTC:"
     * string.
     */
    fun formatCallTS(
        fmt: CallTimeStampFormat,
        utcMillis: Long,
        durationSeconds: Long? = null
    ): String {
        try {
            var callTimeStamp = ""
            var callDate = ""
            val localMillis = valueToUnixTimeMilliseconds(utcToLocal(utcMillis))
            when (fmt) {
                CallTimeStampFormat.CALL_DETAILS -> {
                    callTimeStamp = timeLongFormat.format(localMillis)
                    val span = getDateSpan(localMillis)
                    callDate = if (span == 0L) {
                        today
                    } else if (span == 1L) {
                        yesterday
                    } else if ((2..7).contains(span)) {
                        DateUtils.formatDateTime(
                            null, localToUtc(localMillis),
                            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE
                        )
                    } else {
                        DateUtils.formatDateTime(
                            null, localToUtc(localMillis),
                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                        )
                    }
                    // Trims a trailing " г." and then a trailing dot that DateUtils leaves in some
                    // locales before the time is appended.
                    return "${callDate.removeSuffix(" г.").removeSuffix(".")}, $callTimeStamp"
                }

                CallTimeStampFormat.CALL_LIST -> {
                    // In the list form the time comes first and the date, when there is one, on a
                    // second line, for example the time, a newline and the yesterday label.
                    callTimeStamp += timeFormat.format(localMillis)
                    val span = getDateSpan(localMillis)
                    // Today gets an empty date, so the list shows only the time.
                    callDate = if (span == 0L) {
                        ""
                    } else if (span == 1L) {
                        yesterday
                    } else if ((2..7).contains(span)) {
                        DateUtils.formatDateTime(
                            null, localToUtc(localMillis),
                            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or
                                    DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_ABBREV_MONTH
                        )
                    } else {
                        DateUtils.formatDateTime(
                            null, localToUtc(localMillis),
                            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                        )
                    }
                    callDate = callDate.removeSuffix(" г.").removeSuffix(".")
                    if (callDate.isNotEmpty()) {
                        callTimeStamp += "\n$callDate"
                    }
                    return callTimeStamp
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e)
            return "UTC: $utcMillis"
        }
    }

    /**
     * Shortcut for the details layout without a duration.
     */
    fun formatCallTime(utcMillis: Long): String = formatCallTS(CallTimeStampFormat.CALL_DETAILS, utcMillis)

    fun formatMissedCallPushTime(utcMillis: Long) = try {
        missedCallTimestamp.format(Date(utcToLocal(utcMillis)))
    } catch (e: Throwable) {
        Log.e(TAG, e)
        "UTC: $utcMillis"
    }

    /**
     * Passes UTC straight to DateUtils, which shows the date in the device zone.
     */
    fun formatLongDate(utcMillis: Long): String = DateUtils.formatDateTime(
        null, utcMillis,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
    )

    fun formatDate(utcMillis: Long): String = dateFormat.format(utcToLocal(utcMillis))

    fun formatTime(utcMillis: Long): String = timeFormat.format(utcToLocal(utcMillis))

    fun formatDayTime(utcMillis: Long): String = timeLongFormat.format(utcToLocal(utcMillis))

    /**
     * Prints with the UTC formatter without shifting, for values that are already wall-clock
     * times.
     */
    fun formatTimeRaw(rawMillis: Long): String = timeFormat.format(rawMillis)

    /**
     * Formats a single-instant range pinned to UTC, so the date shown is the UTC date of
     * rawMillis.
     */
    fun formatLongDateRaw(rawMillis: Long): String = DateUtils.formatDateRange(
        null, Formatter(StringBuilder(50), Locale.getDefault()),
        rawMillis, rawMillis,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR, "UTC"
    ).toString()

    /**
     * Builds a new formatter on each call and prints the UTC date without any shift.
     */
    fun formatBirthday(birthday: Long): String = buildFormat("yyyy-MM-dd", "UTC").format(birthday)

    /**
     * Uses the given context and the device zone with abbreviated month, year and time.
     */
    fun formatFullDate(context: Context, utcMillis: Long): String {
        val flags =
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or
                    DateUtils.FORMAT_ABBREV_MONTH
        return DateUtils.formatDateTime(context, utcMillis, flags)
    }

    fun formatQualityTime(utcMillis: Long) = try {
        qualityTimestamp.format(Date(utcToLocal(utcMillis)))
    } catch (e: Throwable) {
        Log.e(TAG, e)
        "UTC: $utcMillis"
    }

    /**
     * Tries each parser in order and returns the first result in epoch ms, read in the device
     * zone; returns null when none parses.
     */
    fun tryParseDate(value: String): Long? {
        for (df in dateParsers) {
            try {
                // A failed parse throws and is swallowed, so the loop moves on to the next
                // pattern.
                return df.parse(value)?.time
            } catch (_: Exception) { }
        }
        return null
    }

    /**
     * Moves the instant to the last millisecond of its month in the device zone, e.g. any time in
     * February of a leap year becomes Feb 29 23:59:59.999.
     */
    fun endOfTheMonth(utcMillis: Long): Long {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = utcMillis
        // The day is set first so the later maxima apply to that last day.
        cal[Calendar.DAY_OF_MONTH] = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        cal[Calendar.HOUR_OF_DAY] = cal.getActualMaximum(Calendar.HOUR_OF_DAY)
        cal[Calendar.MINUTE] = cal.getActualMaximum(Calendar.MINUTE)
        cal[Calendar.SECOND] = cal.getActualMaximum(Calendar.SECOND)
        cal[Calendar.MILLISECOND] = cal.getActualMaximum(Calendar.MILLISECOND)
        return cal.timeInMillis
    }

    /** Values up to 10^12 are treated as seconds and converted to milliseconds. */
    fun valueToUnixTimeMilliseconds(value: Long): Long {
        // a negative value is reported as a failed assertion
        if (value < 0L) {
            Log.wtf("assert", "\n$currentStackTrace")
            breakInDebug()
        }
        // Above 10^12 is taken as already in milliseconds: 1,700,000,000,000 is returned
        // unchanged, while 1,700,000,000 becomes 1,700,000,000,000.
        if (value > 1000000000000L) {
            return value
        }
        return value * 1000
    }

}
