/*
 * Turns a period choice into a millisecond range that reaches back from the start of the day of
 * localTime. CUSTOM gives a 0..0 range, and ALL starts at zero.
 */
package ellevio.ui.dialogs

import android.util.Range

import ellevio.singletons.Clock

enum class DatePeriod {
    DAY, WEEK, MONTH, CUSTOM, ALL;

    // Periods end at 2^53 - 1; offsets are 1, 7 and 31 days in milliseconds
    fun dates(localTime: Long): Range<Long> = when (this) {
        DAY -> Range(Clock.startOfTheDay(localTime) - 86400000L, 9007199254740991L)
        WEEK -> Range(Clock.startOfTheDay(localTime) - 604800000L, 9007199254740991L)
        MONTH -> Range(Clock.startOfTheDay(localTime) - 2678400000L, 9007199254740991L)
        CUSTOM -> Range(0L, 0L)
        ALL -> Range(0L, 9007199254740991L)
    }
}
