/*
 * Applies a picked time to the shared calendar, writes its formatted form as the option's second
 * value, then reports the date-time to onSelected.
 */
package com.pelmebex.talker.settings.details.editors

import java.util.Calendar

import ellevio.messenger.TelephonyDateTime
import ellevio.ui.dsl.HorizontalPairOption

internal class ScheduleTimeSelected(private val date: Calendar, private val option: HorizontalPairOption,
                                    private val activity: CallsReceiverSettingsActivity,
                                    private val onSelected: (option: HorizontalPairOption, value: TelephonyDateTime) -> Unit) : (Int, Int) -> Unit {
    override fun invoke(hourOfDay: Int, minute: Int) {
        // Only hour and minute change, so picking 9:30 on a value of 18:00:45 gives 09:30:45 on
        // the same date.
        date[Calendar.HOUR_OF_DAY] = hourOfDay
        date[Calendar.MINUTE] = minute
        val value = TelephonyDateTime(date.timeInMillis)
        option.secondValue = activity.getOptionTime(value)
        onSelected(option, value)
    }
}
