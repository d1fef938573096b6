/*
 * Routes the Sentry SDK's internal log messages to the app's Log under the tag "SentryLog",
 * mapping each SentryLevel to a Log call. The overloads that take format arguments format first
 * and then delegate to the three-argument log, catching formatting errors.
 */
package ellevio.sentry

import io.sentry.ILogger
import io.sentry.SentryLevel
import ellevio.singletons.Log
import ellevio.utils.getNameTag

class SentryFileLogger : ILogger {

    private val TAG = "SentryLog"

    fun log(level: SentryLevel, message: String) {
        log(level, message, null)
    }

    override fun log(level: SentryLevel, message: String, throwable: Throwable?) {
        // ERROR and FATAL both go to eP; DEBUG uses plain d rather than a P variant.
        when (level) {
            SentryLevel.ERROR -> Log.eP(TAG, message, throwable)
            SentryLevel.FATAL -> Log.eP(TAG, message, throwable)
            SentryLevel.WARNING -> Log.wP(TAG, message, throwable)
            SentryLevel.INFO -> Log.iP(TAG, message, throwable)
            SentryLevel.DEBUG -> Log.d(TAG, message, throwable)
        }
    }

    override fun log(level: SentryLevel, message: String, vararg args: Any?) {
        try {
            // If String.format throws, for example on a missing argument, the error is logged
            // under the class tag and the message is dropped.
            log(level, String.format(message, *args), null)
        } catch (e: Throwable) {
            Log.e(getNameTag(this::class), e)
        }
    }

    override fun log(
        level: SentryLevel,
        throwable: Throwable?,
        message: String, vararg args: Any?
    ) {
        try {
            // With no arguments, or only null ones, the message is logged as-is, so a literal '%'
            // in it is not treated as a format specifier.
            if (args.firstOrNull { it != null } == null) log(level, message, throwable)
            else log(level, String.format(message, *args), throwable)
        } catch (e: Throwable) {
            Log.e(getNameTag(this::class), e)
        }
    }

    /**
     * Every level is reported as enabled, so any filtering is left to Log.
     */
    override fun isEnabled(level: SentryLevel?) = true
}
