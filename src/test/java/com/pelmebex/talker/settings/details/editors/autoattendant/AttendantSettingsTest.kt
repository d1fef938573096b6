/*
 * Opens the auto-attendant page through settings against a seeded BackendServer. It switches the
 * first rule on and checks that the server holds exactly that one rule under its name. It then
 * reopens the rule to add a schedule day and a forward to a picked contact, and polls until both
 * reach the server. Child editors are built from the intents their parents started, and results
 * are passed upward by hand: day to schedule, schedule to rule, contact to rule. The rule's own
 * back press saves it. views walks the view tree to find a control that has no id.
 */
package com.pelmebex.talker.settings.details.editors.autoattendant

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.AttendantFragment
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.startedForResult
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.ui.dsl.SeparatorActionOption
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The auto-attendant page: past its welcome, the first rule switched on in its editor is saved at the back-end stand-in;
 * opened again, it takes weekdays in its schedule and a forward to an employee picked in the list.
 */
@RunWith(RobolectricTestRunner::class)
class AttendantSettingsTest {
    @Test
    fun firstRuleSwitchedOnIsSavedToTheBackend() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.autoattendant_title))
            // The title row shows AttendantFragment in the settings page's details pane instead of
            // starting a new activity.
            assertTrue(settings.navigation.detailsFragment is AttendantFragment)
            tapRow(settings, settings.getString(R.string.autoattendant_welcome_button))

            // The name comes from the rule_n format with index 1, matching the row the page lists
            // and the name checked on the server.
            val name = settings.getString(R.string.autoattendant_rule_n, 1)
            tapRow(settings, name)
            val editor = Robolectric.buildActivity(AARuleActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            editor.findViewById<SwitchCompat>(R.id.toggle).performClick()
            // The editor finishes once the switched-on rule is saved, so the server is read only
            // after that.
            await { editor.isFinishing }

            val rules = backend.state.locked { backend.state.accountByUser("alice")!!.rules.toList() }
            // single fails unless exactly one rule was saved.
            assertTrue(rules.single()["name"]!!.jsonPrimitive.content == name)
            idle()

            // The rule again: its schedule on, with weekdays through the schedule's day editor
            tapRow(settings, name)
            val rule = Robolectric.buildActivity(AARuleActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            rule.findViewById<View>(R.id.schedule).performClick()
            // The schedule click starts AARuleScheduleActivity for a result, and that request is
            // kept so the result can be delivered back to the rule.
            val scheduleRequest = startedForResult(rule, AARuleScheduleActivity::class.java)
            val schedule = Robolectric.buildActivity(AARuleScheduleActivity::class.java, scheduleRequest.intent).setup().get()
            tapRow(schedule, schedule.getString(R.string.aa_schedule_period))
            // The add action is a SeparatorActionOption with no id of its own, so the first view
            // inside it that has a click listener is clicked.
            views(schedule.window.decorView).filterIsInstance<SeparatorActionOption>().single()
                .let { add -> views(add).first { it.hasOnClickListeners() }.performClick() }
            (ShadowDialog.getLatestDialog() as AlertDialog).apply {
                // Picks the dialog list's second entry (position 1, id 1), and the positive button
                // opens the day editor.
                listView.performItemClick(null, 1, 1)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            val dayRequest = startedForResult(schedule, AARuleScheduleDayActivity::class.java)
            val day = Robolectric.buildActivity(AARuleScheduleDayActivity::class.java, dayRequest.intent).setup().get()
            idle()
            // The day is saved with its default times, and its result goes back to the schedule.
            shadowOf(day).clickMenuItem(R.id.action_ok)
            shadowOf(schedule).receiveResult(dayRequest.intent, shadowOf(day).resultCode, shadowOf(day).resultIntent)
            // Back on the schedule sets its result, which is delivered to the rule next.
            schedule.onBackPressedDispatcher.onBackPressed()
            shadowOf(rule).receiveResult(scheduleRequest.intent, shadowOf(schedule).resultCode, shadowOf(schedule).resultIntent)
            idle()

            // Calls forwarded to bob, picked among the employees
            rule.findViewById<View>(R.id.actions).performClick()
            idle()
            // The actions sheet's contact entry opens AARulePickContactActivity for a result.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.actionContact).performClick()
            idle()
            val contactRequest = startedForResult(rule, AARulePickContactActivity::class.java)
            val contact = Robolectric.buildActivity(AARulePickContactActivity::class.java, contactRequest.intent).setup().get()
            // The employee list loads asynchronously, so the test waits for the row before tapping
            // it.
            await { shownText(contact.window.decorView, "Bob Ivanov") != null }
            tapRow(contact, "Bob Ivanov")
            contact.onBackPressedDispatcher.onBackPressed()
            shadowOf(rule).receiveResult(contactRequest.intent, shadowOf(contact).resultCode, shadowOf(contact).resultIntent)
            idle()
            // Back on the rule saves it; the poll then matches the schedule and actions JSON as
            // text.
            rule.onBackPressedDispatcher.onBackPressed()
            // Weekdays are day type 2 in the back-end's rules
            await {
                backend.state.locked { backend.state.accountByUser("alice")!!.rules.toList() }.single().let {
                    "\"type\":\"2\"" in it["schedule"].toString() && "502" in it["actions"].toString()
                }
            }
        } finally {
            standIn.stop()
        }
    }

    /** [root] and every view under it. */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
