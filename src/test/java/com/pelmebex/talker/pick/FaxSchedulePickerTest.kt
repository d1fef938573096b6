/*
 * Sends two faxes through the dial pad, each with faxTo, then mode, then handBack. faxTo types the
 * number, taps the SMS/fax key with touch events and chooses the fax item of the menu. It then
 * builds FilePickerActivity from its request and answers the document pick, and the schedule
 * dialog follows. mode picks a schedule row by index, and handBack forwards the picker's result to
 * the main activity. The shared request variable is set by faxTo and read by handBack, so each
 * handBack answers the faxTo just before it. The backend enables use_fax before the screen opens
 * and then grants alice faxSend.
 */
package com.pelmebex.talker.pick

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.master.calls.DialpadFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.Profile
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.io.File
import java.time.Duration
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A fax from the dial pad's SMS/fax key: the file picker takes the document, its schedule step
 * sets a later start (tomorrow's date, then a time), and the fax reaches Bob's chat at the back-end
 * stand-in, postponed to that time. A fax sent at once to a number without a colleague's chat
 * reaches that number's external chat, which the dial pad opens.
 */
@RunWith(RobolectricTestRunner::class)
class FaxSchedulePickerTest {
    /**
     * Advances the main looper by 300 ms rather than only running ready tasks, so work posted with
     * a short delay also runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Flattens a view tree depth first, the view before its children; a plain view yields only
     * itself.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aScheduledFaxIsSentToTheChat() {
        val backend = stubserver.BackendServer().seed().start()
        // Added before openMainScreen, so the feature is already in the backend state when the app
        // connects.
        backend.state.productFeatures += "use_fax"
        val (standIn, main) = openMainScreen(backend)
        // Declared outside the helpers so that faxTo can store the file picker's request and
        // handBack can answer it.
        var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        try {
            // the administrator lets alice send faxes
            backend.state.emit(backend.state.accountByUser("alice")!!, 109, buildJsonObject { put("permission", buildJsonObject { put("faxSend", true) }) })
            await { Injekt.get<Profile>().permissions.faxSend }

            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(1).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)
            await { page() is DialpadFragment && page()!!.isResumed }
            val view = page()!!.requireView()
            val grid = view.findViewById<GridView>(R.id.numpadView)
            // Waits for all 15 keys to be laid out with a height, since the tap below aims at the
            // measured centre of a key.
            await { grid.childCount == 15 && grid.getChildAt(0).height > 0 }
            // the number typed, the SMS/fax key's "fax", and the file picker, which takes a document: its schedule's modes follow
            fun faxTo(number: String): FilePickerActivity {
                view.findViewById<EditText>(R.id.number_input).setText(number)
                // a finger's tap on the SMS/fax key
                val key = grid.getChildAt(12)
                // Down and up are 50 ms apart at the key's centre in the grid's coordinates. They
                // go through dispatchTouchEvent, so the grid's own touch handling decides which
                // key was hit.
                val t = SystemClock.uptimeMillis()
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, key.left + key.width / 2f, key.top + key.height / 2f, 0))
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, key.left + key.width / 2f, key.top + key.height / 2f, 0))
                await { ShadowDialog.getLatestDialog()?.isShowing == true && all(ShadowDialog.getLatestDialog().window!!.decorView).any { it is AdapterView<*> && it.count > 0 } }
                val items = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<AdapterView<*>>().first { it.count > 0 }
                // The fax item is matched by its title; first throws if the menu has no such item.
                val fax = (0 until items.count).first { (items.getItemAtPosition(it) as android.view.MenuItem).title == main.getString(R.string.menu_item_fax) }
                items.performItemClick(items.getChildAt(fax), fax, items.getItemIdAtPosition(fax))
                // Cleared first, so the second fax does not reuse the first one's request.
                request = null
                await {
                    // Drains the main activity's started intents until the file picker's request
                    // appears and keeps it once found.
                    request = request ?: generateSequence { shadowOf(main).nextStartedActivityForResult }
                        .firstOrNull { it.intent.component?.className == FilePickerActivity::class.java.name }
                    request != null
                }
                val picker = Robolectric.buildActivity(FilePickerActivity::class.java, request!!.intent).setup().get()
                // On setup the file picker starts a document pick for a result; that pick is
                // answered with a small file in the cache whose text begins with %PDF.
                val document = shadowOf(picker).nextStartedActivityForResult
                val file = File(picker.cacheDir, "contract.pdf").apply { writeText("%PDF contract") }
                // receiveResult delivers the result straight to the picker under the document
                // intent, and the idle that follows lets the schedule dialog show.
                shadowOf(picker).receiveResult(document.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                idle()
                return picker
            }
            fun mode(picker: FilePickerActivity, index: Int) {
                // The schedule dialog is found by its class name used as its tag. Going by the two
                // uses below, row 1 schedules the fax and row 0 sends it at once.
                val modes = picker.supportFragmentManager.findFragmentByTag(FilePickerActivity.ScheduleDialog::class.java.name) as DialogFragment
                (modes.dialog as AlertDialog).listView.let { it.performItemClick(it.getChildAt(index), index, index.toLong()) }
                idle()
            }
            fun handBack(picker: FilePickerActivity) {
                assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
                // Forwards the result under the request that the latest faxTo stored.
                main.activityResultRegistry.dispatchResult(request!!.requestCode, Activity.RESULT_OK, shadowOf(picker).resultIntent)
            }

            // to Bob, scheduled: tomorrow's date, typed in the calendar's text input, then 09:30
            val picker = faxTo("+79990000002")
            // Row 1 leads to the date picker, then the time dialog.
            mode(picker, 1)
            // Tomorrow in the default time zone; its year, month and day build the date that is
            // typed below.
            val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
            // Found by its simple class name, as the date picker is not looked up by a tag.
            val date = picker.supportFragmentManager.fragments.first { it.javaClass.simpleName == "MaterialDatePicker" } as DialogFragment
            // The header toggle switches the calendar to text input, so a date can be typed rather
            // than tapped.
            date.dialog!!.findViewById<View>(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick()
            idle()
            // the calendar's text input format (en-US), in UTC as the calendar counts days
            val typed = SimpleDateFormat("MM/dd/yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date.from(LocalDate.of(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH)).atStartOfDay(ZoneOffset.UTC).toInstant()))
            // The local fields are set at UTC midnight and formatted in UTC, so the typed day
            // matches tomorrow's local day. Calendar.MONTH counts from zero, hence the +1 for
            // LocalDate.
            date.dialog!!.findViewById<TextInputLayout>(com.google.android.material.R.id.mtrl_picker_text_input_date).editText!!.setText(typed)
            idle()
            date.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
            idle()
            // Confirming the date opens the time dialog, which is found by its class-name tag.
            val time = picker.supportFragmentManager.findFragmentByTag(FilePickerActivity.TimeFragment::class.java.name) as DialogFragment
            (time.dialog as TimePickerDialog).apply { updateTime(9, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            // The time was set to 09:30 and accepted with the positive button; the idle lets the
            // picker finish with its result.
            idle()
            handBack(picker)

            val chat = backend.state.chats.first { it.members.contains("502@users.messenger.example") && it.type == stubserver.BackendState.PRIVATE }
            await { chat.messages.any { it.type == "fax" } }
            // The payload of the newest fax message holds a fax object with state, startTime and
            // number.
            val info = chat.messages.last { it.type == "fax" }.payload.jsonObject["fax"]!!.jsonObject
            assertEquals("postponed", info["state"]!!.jsonPrimitive.content)
            // startTime in milliseconds is read into the default time zone and compared by day of
            // year, hour and minute against tomorrow at 09:30.
            val start = Calendar.getInstance().apply { timeInMillis = info["startTime"]!!.jsonPrimitive.long }
            assertEquals(listOf(tomorrow.get(Calendar.DAY_OF_YEAR), 9, 30), listOf(start.get(Calendar.DAY_OF_YEAR), start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)))
            // Compared by suffix, so either prefix form of the number passes.
            assertTrue(info["number"]!!.jsonPrimitive.content.endsWith("9990000002"))

            // to a number without a colleague's chat, at once: it goes to the number's external chat, which opens
            val external = faxTo("+79995550123")
            // Row 0 sends at once, so there is no date or time step before the hand-back.
            mode(external, 0)
            handBack(external)
            // Waits for any external chat that holds a fax.
            await { backend.state.chats.any { it.type == stubserver.EXTERNAL && it.messages.any { m -> m.type == "fax" } } }
            val outside = backend.state.chats.first { it.type == stubserver.EXTERNAL }
            assertEquals(listOf("501@users.messenger.example"), outside.members)
            // The external chat's id starts with the number, with or without the plus.
            assertTrue(outside.id.startsWith("79995550123@") || outside.id.startsWith("+79995550123@"))
            // Sent at once, so the fax is processing rather than postponed.
            assertEquals("processing", outside.messages.last().payload.jsonObject["fax"]!!.jsonObject["state"]!!.jsonPrimitive.content)
            // Drains the started intents looking for a MainActivity intent that has a string extra
            // equal to the external chat's id.
            assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { opened ->
                opened.component?.className == MainActivity::class.java.name && opened.extras!!.keySet().any { opened.extras!!.getString(it) == outside.id } })
        } finally {
            // In finally, so both are stopped even when an assertion fails.
            standIn.stop()
            backend.stop()
        }
    }
}
