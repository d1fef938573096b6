/*
 * Runs three telephony flows after signing in through the main screen. First, a custom
 * do-not-disturb period is set from the status row. Second, the SIP quality page's connection
 * check is switched off. Third, a calls receiver schedule day and an outgoing line are set on the
 * telephony page. Each child page is built by hand from the intent its parent started, and its
 * result is delivered back with receiveResult, because Robolectric runs no started activity on its
 * own. Saves reach the server later, so checks poll its state under its lock with await.
 */
package com.pelmebex.talker.settings.details.editors

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.datepicker.MaterialDatePicker
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.details.DndAlertDialog
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.startedForResult
import com.pelmebex.talker.settings.tapRow
import ellevio.api.JsonVcard
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.CallSettings
import ellevio.messenger.Profile
import ellevio.messenger.ScheduleItemType
import ellevio.messenger.UserProfile
import ellevio.messenger.StatusType
import ellevio.serialization.json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.util.Calendar

/** Do not disturb until a picked day and hour, from the status page; the SIP quality page's connection check; the outgoing line and a calls receiver's schedule days. */
@RunWith(RobolectricTestRunner::class)
class TelephonyPagesTest {
    @Test
    fun dndSipQualityOutgoingLineAndReceiverDays() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            var settings = openSettings(main)
            val online = settings.getString(R.string.status_online)
            // The status row appears only after the profile has loaded, so the test waits for the
            // online label before tapping it.
            await { shownText(settings.window.decorView, online) != null }
            tapRow(settings, online)
            tapRow(settings, settings.getString(R.string.status_dnd))
            // DND is started for a result, and the request is kept so the result can be delivered
            // against that same intent.
            val request = shadowOf(settings).nextStartedActivityForResult
            val dnd = Robolectric.buildActivity(DndSettingsActivity::class.java, request.intent).setup().get()

            // Until a date and time: today, picked in the date picker, at 23:59
            tapRow(dnd, dnd.getString(R.string.period_custom))
            (dnd.supportFragmentManager.findFragmentByTag("pickDate") as MaterialDatePicker<*>).requireDialog()
                .findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
            // Confirming the date picker leaves its default date and opens a TimePickerDialog,
            // which the next block answers.
            idle()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
                // updateTime sets the picker directly; the positive button then applies 23:59 as
                // the period's end.
                updateTime(23, 59)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            shadowOf(dnd).clickMenuItem(R.id.action_ok)
            // Delivering DND's result back to the settings page is what sets the status; on the
            // server it shows up as OCCUPIED's value, compared as text.
            shadowOf(settings).receiveResult(request.intent, shadowOf(dnd).resultCode, shadowOf(dnd).resultIntent)
            idle()
            await { backend.state.locked { backend.state.accountByUser("alice")!!.status } == StatusType.OCCUPIED.value.toString() }
            // statusDue is in epoch milliseconds; a local Calendar turns it into hour and minute,
            // and 23 * 60 + 59 = 1439 confirms the picked time was kept.
            val till = Calendar.getInstance().apply { timeInMillis = Injekt.get<Profile>().statusDue!! }
            assertEquals(23 * 60 + 59, till.get(Calendar.HOUR_OF_DAY) * 60 + till.get(Calendar.MINUTE))
            // Once the status is set, the settings page also starts DndAlertDialog as an activity,
            // which is what nextStartedActivity returns here.
            assertEquals(DndAlertDialog::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

            // SIP quality: the connection check switched off is saved at the stand-in
            settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.settings_calls))
            tapRow(settings, settings.getString(R.string.settings_sip_quality))
            val quality = Robolectric.buildActivity(SipQualityActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            tapRow(quality, quality.getString(R.string.settings_sip_check_connection))
            // The setting lives in the account's appSettings JSON under sip.checkConnectionType as
            // the string "false"; any missing level makes the chain null, and await keeps polling.
            await {
                backend.state.locked { backend.state.accountByUser("alice")!!.appSettings }
                    ?.jsonObject?.get("sip")?.jsonObject?.get("checkConnectionType")?.jsonPrimitive?.content == "false"
            }

            // Telephony: Weekdays in the first calls receiver's schedule while no number has one, then bob's line as the outgoing line
            fun alice() = backend.state.locked { backend.state.accountByUser("alice")!! }
            // The telephony page is opened only after the outgoing lines have loaded, so the rows
            // tapped below are present.
            await { Injekt.get<UserProfile>().outgoingLines.items.isNotEmpty() }
            settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.navigation_telephony))
            // The click goes to the number view's parent, the row that holds it, which opens the
            // calls receiver editor for a result.
            settings.findViewById<View>(R.id.number).let { (it.parent as View).performClick() }
            idle()
            val receiverRequest = startedForResult(settings, CallsReceiverSettingsActivity::class.java)
            val receiver = Robolectric.buildActivity(CallsReceiverSettingsActivity::class.java, receiverRequest.intent).setup().get()
            // The add row shows action_add upper-cased, so the label is matched that way.
            tapRow(receiver, receiver.getString(R.string.action_add).uppercase())
            (ShadowDialog.getLatestDialog() as AlertDialog).apply {
                // Picks the dialog list's second entry (position 1, id 1), and the positive button
                // confirms it.
                listView.performItemClick(null, 1, 1)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            val dayRequest = startedForResult(receiver, CallsReceiverDaySettingsActivity::class.java)
            val day = Robolectric.buildActivity(CallsReceiverDaySettingsActivity::class.java, dayRequest.intent).setup().get()
            idle()
            // The day is saved with the editor's default times; action_ok sets the result that the
            // receiver is given next.
            shadowOf(day).clickMenuItem(R.id.action_ok)
            shadowOf(receiver).receiveResult(dayRequest.intent, shadowOf(day).resultCode, shadowOf(day).resultIntent)
            idle()
            // Home leaves the receiver editor, which sends the new schedule; await waits for it on
            // the server.
            shadowOf(receiver).clickMenuItem(android.R.id.home)
            await { ScheduleItemType.workdays.name in alice().callSettings.toString() }
            // Only the edited number has the day; the next session's vcard brings it back (MessengerImpl.startSession)
            val numbers = alice().callSettings!!.jsonObject["numbers"]!!.jsonArray
            // The expected list is true for the first number and false for all others, so a day
            // copied to other numbers fails the check; three numbers give [true, false, false].
            assertEquals(listOf(true) + List(numbers.size - 1) { false }, numbers.map { ScheduleItemType.workdays.name in it.toString() })
            // The stored vcard is decoded and read through CallSettings.fromVcard, as a new
            // session reads it, to check that the first number's schedule holds the workdays day.
            val card = json.decodeFromJsonElement<JsonVcard>(backend.state.locked { backend.state.vcardJson(alice()) }).toVcard(alice().id, false)
            assertEquals(listOf(ScheduleItemType.workdays), CallSettings.fromVcard(card)!!.numbers!![0].schedule?.items?.map { it.type })

            // Tapping the row labelled with the user's name opens OutgoingLineActivity for a
            // result.
            tapRow(settings, "Alice Smirnova")
            val lineRequest = shadowOf(settings).nextStartedActivityForResult
            val line = Robolectric.buildActivity(OutgoingLineActivity::class.java, lineRequest.intent).setup().get()
            tapRow(line, "Bob Ivanov")
            // This picker's result is taken right after the tap, with no back press, and the save
            // is checked as the line's number on the server account.
            shadowOf(settings).receiveResult(lineRequest.intent, shadowOf(line).resultCode, shadowOf(line).resultIntent)
            await { alice().outgoingLine == "+79990000002" }
        } finally {
            standIn.stop()
        }
    }
}
