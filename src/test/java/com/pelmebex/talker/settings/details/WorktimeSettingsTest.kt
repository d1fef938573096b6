/*
 * Turns work time on from its page and waits for worktime.enabled true in alice's appSettings. It
 * then sets a start time through the TimePickerDialog and unticks one day in the days dialog.
 * After that it waits for the backend to hold startMinutes and the workingDays array, and checks
 * the days label. Last, a reopened settings list must show work time as on.
 */
package com.pelmebex.talker.settings.details

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The work time page: switched on, with its hours and days, it is saved with the settings at the stand-in and the settings list shows it on. */
@RunWith(RobolectricTestRunner::class)
class WorktimeSettingsTest {
    @Test
    fun worktimeSwitchedOnIsSavedAndShown() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.navigation_worktime))
            assertTrue(settings.navigation.detailsFragment is WorktimeFragment)
            // A single click on the switch must enable it, since the awaited value is "true".
            settings.findViewById<View>(R.id.worktimeEnabled).performClick()
            idle()
            await {
                backend.state.locked { backend.state.accountByUser("alice")!!.appSettings }
                    ?.jsonObject?.get("worktime")?.jsonObject?.get("enabled")?.jsonPrimitive?.content == "true"
            }

            // Hours from 08:30, and Friday off in the days' picker
            settings.findViewById<View>(R.id.startTime).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                // The start time becomes 8 × 60 + 30 = 510 minutes, the value awaited below.
                updateTime(8, 30)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            settings.findViewById<View>(R.id.workDays).performClick()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).apply {
                (findViewById<ViewGroup>(R.id.listGroup)!!.getChildAt(4) as CheckBox).performClick()
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            await {
                backend.state.locked { backend.state.accountByUser("alice")!!.appSettings }?.jsonObject?.get("worktime")?.jsonObject?.let {
                    // The array is compared as JSON text; its last two entries are expected false
                    // although only index 4 was clicked, so the days saved before this step must
                    // already have them unticked.
                    it["startMinutes"]?.jsonPrimitive?.content == "510" && it["workingDays"].toString() == "[true,true,true,true,false,false,false]"
                } == true
            }
            // The label lists only the days left ticked, in order.
            assertEquals("Mon, Tue, Wed, Thu", settings.findViewById<TextView>(R.id.workDaysValue).text.toString())

            val again = openSettings(main)
            // A new SettingsActivity reads the saved state, so the list row must show the "on"
            // text.
            assertNotNull(shownText(again.window.decorView, again.getString(R.string.worktime_on)))
        } finally {
            standIn.stop()
        }
    }
}
