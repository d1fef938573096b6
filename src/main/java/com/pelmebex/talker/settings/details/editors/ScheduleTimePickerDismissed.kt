/*
 * When the schedule time picker closes, clears the activity's reference to it.
 */
package com.pelmebex.talker.settings.details.editors

import android.content.DialogInterface

internal class ScheduleTimePickerDismissed(private val activity: CallsReceiverSettingsActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.timePickerDialog = null
    }
}
