/*
 * A serializable schedule entry: a day kind, plus an optional date and time window that fall back
 * to companion defaults when null. typeToString turns the kind into a localized label, and for the
 * specific-day kind it formats the entry's date instead.
 */
package ellevio.messenger

import android.content.res.Resources
import com.pelmebex.talker.R
import ellevio.singletons.Clock

@kotlinx.serialization.Serializable
data class ScheduleItem(
    val type: ScheduleItemType,

    val date: TelephonyDate? = null,
    val from: RawTime? = null,
    val until: RawTime? = null,
) {
    /**
     * A null from means the window starts at defaultStartTime, RawTime(0).
     */
    val nonnullTimeStart: RawTime get() = from ?: defaultStartTime
    val nonnullTimeEnd: RawTime get() = until ?: defaultEndTime

    fun typeToString(resources: Resources): String = when (type) {
        ScheduleItemType.alldays -> resources.getString(R.string.telephony_day_all)
        ScheduleItemType.workdays -> resources.getString(R.string.telephony_day_working)
        ScheduleItemType.weekend -> resources.getString(R.string.telephony_day_nonworking)

        ScheduleItemType.mon -> resources.getString(R.string.telephony_day_monday)
        ScheduleItemType.tue -> resources.getString(R.string.telephony_day_tuesday)
        ScheduleItemType.wed -> resources.getString(R.string.telephony_day_wednesday)
        ScheduleItemType.thu -> resources.getString(R.string.telephony_day_thursday)
        ScheduleItemType.fri -> resources.getString(R.string.telephony_day_friday)
        ScheduleItemType.sat -> resources.getString(R.string.telephony_day_saturday)
        ScheduleItemType.sun -> resources.getString(R.string.telephony_day_sunday)

        ScheduleItemType.day -> {
            Clock.formatLongDateRaw((date ?: defaultDate).rawMillis)
        }
    }

    companion object {
        val defaultStartTime: RawTime = RawTime(0)
        /**
         * 24 * 3600 - 59 = 86,341 seconds, times 1000 gives 86,341,000; read as milliseconds after
         * midnight, that is 23:59:01.
         */
        val defaultEndTime: RawTime = RawTime(1000 * (24 * 3600 - 59))

        /**
         * A getter, so each read builds a new TelephonyDate from the current Clock.local() time
         * instead of keeping one fixed value.
         */
        val defaultDate: TelephonyDate get() = TelephonyDate(Clock.local())

        val DEFAULT = ScheduleItem(
            type = ScheduleItemType.alldays,
        )
    }
}
