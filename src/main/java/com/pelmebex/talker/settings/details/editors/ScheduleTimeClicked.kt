/*
 * Time counterpart of ScheduleDateClicked: opens a time picker for the schedule's start or end,
 * chosen by startTime. The current value is read into a UTC Calendar to set the picker's initial
 * hour and minute, and that Calendar goes to ScheduleTimeSelected. ScheduleTimePickerDismissed
 * clears the stored dialog.
 */
package com.pelmebex.talker.settings.details.editors

import java.util.Calendar

import ellevio.messenger.TelephonyDateTime
import ellevio.singletons.Clock
import ellevio.ui.dialogs.timePicker
import ellevio.ui.dsl.HorizontalPairOption

internal class ScheduleTimeClicked(private val startTime: Boolean, private val activity: CallsReceiverSettingsActivity,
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
        val hour = date[Calendar.HOUR_OF_DAY]
        val minute = date[Calendar.MINUTE]
        // The shown dialog is kept on the activity until the dismiss handler clears it.
        activity.timePickerDialog = activity.timePicker(hour, minute, onTimeSelected = ScheduleTimeSelected(date, option, activity, onSelected)).onDismiss(ScheduleTimePickerDismissed(activity)).show()
    }
}
