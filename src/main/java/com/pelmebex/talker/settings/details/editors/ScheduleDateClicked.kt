/*
 * Click handler that opens a date picker for the schedule's start or end, chosen by startTime. It
 * reads the current value into a UTC Calendar to set the picker's initial day, and passes that
 * same Calendar to ScheduleDateSelected. ScheduleDatePickerDismissed clears the stored dialog
 * afterwards.
 */
package com.pelmebex.talker.settings.details.editors

import java.util.Calendar

import ellevio.messenger.TelephonyDateTime
import ellevio.singletons.Clock
import ellevio.ui.dialogs.datePicker
import ellevio.ui.dsl.HorizontalPairOption

internal class ScheduleDateClicked(private val startTime: Boolean,
                                   private val activity: CallsReceiverSettingsActivity,
                                   private val option: HorizontalPairOption,
                                   private val onSelected: (option: HorizontalPairOption, value: TelephonyDateTime) -> Unit) : (HorizontalPairOption) -> Unit {
    override fun invoke(it: HorizontalPairOption) {
        val dateTime: TelephonyDateTime = if (startTime) {
            activity.getNonnullDateTimeStart(activity.callsReceiver.schedule)
        } else {
            activity.getNonnullDateTimeEnd(activity.callsReceiver.schedule)
        }
        val date = Calendar.getInstance(Clock.utcTimeZone)
        date.timeInMillis = dateTime.rawMillis
        val year = date[Calendar.YEAR]
        val month = date[Calendar.MONTH]
        val dayOfMonth = date[Calendar.DATE]
        // Because the selection handler reuses this calendar, the current hour and minute survive
        // a date change.
        activity.datePickerDialog = activity.datePicker(year, month, dayOfMonth, onDateSelected = ScheduleDateSelected(date, option, activity, onSelected)).onDismiss(ScheduleDatePickerDismissed(activity)).show()
    }
}
