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
import com.pelmebex.talker.R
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
import java.util.Calendar

/**
 * A fax from the dial pad's SMS/fax key: the file picker takes the document, its schedule step
 * sets a later start (date, then time), and the fax reaches Bob's chat at the back-end stand-in,
 * postponed to that time.
 */
@RunWith(RobolectricTestRunner::class)
class FaxSchedulePickerTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun aScheduledFaxIsSentToTheChat() {
        val backend = stubserver.BackendServer().seed().start()
        backend.state.productFeatures += "use_fax"
        val (standIn, main) = openMainScreen(backend)
        try {
            // the administrator lets alice send faxes
            backend.state.emit(backend.state.accountByUser("alice")!!, 109, buildJsonObject { put("permission", buildJsonObject { put("faxSend", true) }) })
            await { Injekt.get<Profile>().permissions.faxSend }

            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(1).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)
            await { page() is DialpadFragment && page()!!.isResumed }
            val view = page()!!.requireView()
            val grid = view.findViewById<GridView>(R.id.numpadView)
            await { grid.childCount == 15 && grid.getChildAt(0).height > 0 }
            view.findViewById<EditText>(R.id.number_input).setText("+79990000002")
            // a finger's tap on the SMS/fax key
            val key = grid.getChildAt(12)
            val t = SystemClock.uptimeMillis()
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, key.left + key.width / 2f, key.top + key.height / 2f, 0))
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, key.left + key.width / 2f, key.top + key.height / 2f, 0))
            await { ShadowDialog.getLatestDialog()?.isShowing == true && all(ShadowDialog.getLatestDialog().window!!.decorView).any { it is AdapterView<*> && it.count > 0 } }
            val items = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<AdapterView<*>>().first { it.count > 0 }
            val fax = (0 until items.count).first { (items.getItemAtPosition(it) as android.view.MenuItem).title == main.getString(R.string.p8_menu_item_fax) }
            items.performItemClick(items.getChildAt(fax), fax, items.getItemIdAtPosition(fax))

            var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            await {
                request = request ?: generateSequence { shadowOf(main).nextStartedActivityForResult }
                    .firstOrNull { it.intent.component?.className == FilePickerActivity::class.java.name }
                request != null
            }
            val picker = Robolectric.buildActivity(FilePickerActivity::class.java, request!!.intent).setup().get()
            val document = shadowOf(picker).nextStartedActivityForResult
            val file = File(picker.cacheDir, "contract.pdf").apply { writeText("%PDF contract") }
            shadowOf(picker).receiveResult(document.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            idle()

            // schedule: today's date as the calendar offers it, then 23:59
            val modes = picker.supportFragmentManager.findFragmentByTag(FilePickerActivity.ScheduleDialog::class.java.name) as DialogFragment
            (modes.dialog as AlertDialog).listView.let { it.performItemClick(it.getChildAt(1), 1, 1) }
            idle()
            val date = picker.supportFragmentManager.fragments.first { it.javaClass.simpleName == "MaterialDatePicker" } as DialogFragment
            date.dialog!!.findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
            idle()
            val time = picker.supportFragmentManager.findFragmentByTag(FilePickerActivity.TimeFragment::class.java.name) as DialogFragment
            (time.dialog as TimePickerDialog).apply { updateTime(23, 59); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
            idle()
            assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
            main.activityResultRegistry.dispatchResult(request!!.requestCode, Activity.RESULT_OK, shadowOf(picker).resultIntent)

            val chat = backend.state.chats.first { it.members.contains("502@users.messenger.example") && it.type == stubserver.BackendState.PRIVATE }
            await { chat.messages.any { it.type == "fax" } }
            val info = chat.messages.last { it.type == "fax" }.payload.jsonObject["fax"]!!.jsonObject
            assertEquals("postponed", info["state"]!!.jsonPrimitive.content)
            val start = Calendar.getInstance().apply { timeInMillis = info["startTime"]!!.jsonPrimitive.long }
            assertEquals(23 to 59, start.get(Calendar.HOUR_OF_DAY) to start.get(Calendar.MINUTE))
            assertTrue(info["number"]!!.jsonPrimitive.content.endsWith("9990000002"))
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
