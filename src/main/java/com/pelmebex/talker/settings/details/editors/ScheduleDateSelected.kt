/*
 * Applies a picked date to the calendar shared with ScheduleDateClicked, writes its formatted form
 * as the option's first value, then reports the date-time to onSelected.
 */
package com.pelmebex.talker.settings.details.editors

import java.util.Calendar

import ellevio.messenger.TelephonyDateTime
import ellevio.ui.dsl.HorizontalPairOption

internal class ScheduleDateSelected(private val date: Calendar, private val option: HorizontalPairOption,
                                    private val activity: CallsReceiverSettingsActivity,
                                    private val onSelected: (option: HorizontalPairOption, value: TelephonyDateTime) -> Unit) : (Int, Int, Int) -> Unit {
    override fun invoke(year: Int, month: Int, dayOfMonth: Int) {
        // Sets only year, zero-based month and day, so the time of day stays.
        date[year, month] = dayOfMonth
        val value = TelephonyDateTime(date.timeInMillis)
        option.firstValue = activity.getOptionDate(value)
        onSelected(option, value)
    }
}
