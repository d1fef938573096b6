/*
 * Turns a picked day into a dated copy of the schedule item and hands it to the activity's
 * editNewDayItem.
 */
package com.pelmebex.talker.settings.details.editors

import java.util.Calendar

import ellevio.messenger.ScheduleItem
import ellevio.messenger.TelephonyDate

internal class NewDayItemDateSelected(private val date: Calendar, private val activity: CallsReceiverSettingsActivity, private val dayItem: ScheduleItem) : (Int, Int, Int) -> Unit {
    override fun invoke(year: Int, month: Int, dayOfMonth: Int) {
        // Resets leftover fields first, so any field not set below comes from the epoch instant.
        date.timeInMillis = 0
        date[year, month] = dayOfMonth
        activity.editNewDayItem(dayItem.copy(date = TelephonyDate(date.timeInMillis)))
    }
}
