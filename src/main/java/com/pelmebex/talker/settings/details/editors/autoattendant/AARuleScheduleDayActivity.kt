/*
 * Edits one day range of an auto attendant rule schedule by reusing DaySettingsActivity, with a
 * light status bar, a checkmark confirm icon and its own back icon.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.Context
import android.content.Intent

import androidx.activity.SystemBarStyle

import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.editors.DaySettingsActivity

import ellevio.messenger.ScheduleItem
import ellevio.serialization.scheduleJson
import ellevio.ui.helpers.StatusStyle

internal class AARuleScheduleDayActivity : DaySettingsActivity() {
    companion object {
        /**
         * Puts the index under "arg1" and the day range as a JSON string under "arg2", encoded
         * with scheduleJson; a reader must decode it with the same ScheduleItem serializer.
         */
        fun intent(context: Context, dayRange: ScheduleItem, index: Int): Intent = Intent(
            context,
            AARuleScheduleDayActivity::class.java
        ).putExtra("arg1", index)
            .putExtra("arg2", scheduleJson.encodeToString(ScheduleItem.serializer(), dayRange))

    }

    override val statusBarStyle: SystemBarStyle = StatusStyle.light

    override val menuOkIcon = R.drawable.toolbar_icon_chekmark
    override val backIcon: Int = R.drawable.contact_edit_remove
}
