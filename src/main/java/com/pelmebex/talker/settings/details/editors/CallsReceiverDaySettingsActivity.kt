/*
 * Calls-receiver version of the day-settings page; it overrides the status bar style and the
 * toolbar icons. Its intent factory stores the row index under "arg1" and the ScheduleItem,
 * encoded to JSON with scheduleJson, under "arg2".
 */
package com.pelmebex.talker.settings.details.editors

import android.content.Context
import android.content.Intent
import com.pelmebex.talker.R
import ellevio.messenger.ScheduleItem
import ellevio.serialization.scheduleJson
import ellevio.ui.helpers.StatusStyle
import kotlinx.serialization.encodeToString

class CallsReceiverDaySettingsActivity : DaySettingsActivity() {
    override val statusBarStyle = StatusStyle.dark
    override val menuOkIcon = R.drawable.drawer_icon_checkmark
    override val backIcon = R.drawable.ucrop_ic_cross

    companion object {
        fun intent(context: Context, dayRange: ScheduleItem, index: Int): Intent =
            Intent(context, CallsReceiverDaySettingsActivity::class.java)
                .putExtra("arg1", index)
                .putExtra("arg2", scheduleJson.encodeToString(dayRange))
    }
}
