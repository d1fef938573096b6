package com.pelmebex.talker.main.master.calls

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.SipPeer
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import ellevio.ui.dialogs.CallPermissionsDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer

/**
 * The dial pad as alice uses it: the keys type a number, the contacts with that number show, and the call key calls it over SIP;
 * the call screen then asks for the microphone (CallPermissionsDialog), and refused, the call ends.
 */
@RunWith(RobolectricTestRunner::class)
class DialpadTest {

    /** A finger's tap on the grid's key at [position]. */
    private fun tap(grid: GridView, position: Int) {
        val key = grid.getChildAt(position - grid.firstVisiblePosition)
        val x = key.left + key.width / 2f
        val y = key.top + key.height / 2f
        val t = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun keysTypeTheNumberShowItsContactAndCallIt() {
        val backend = BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            peer.start()
            val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            bottom.getChildAt(1).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)
            await { page() is DialpadFragment && page()!!.isResumed }
            val view = page()!!.requireView()
            val grid = view.findViewById<GridView>(R.id.numpadView)
            await { grid.childCount == 15 && grid.getChildAt(0).height > 0 }

            // Carol's number as typed with the 8 prefix: 1-9 are the first keys, 0 the eleventh
            for (digit in "89990000003") tap(grid, if (digit == '0') 10 else digit - '1')
            val number = view.findViewById<EditText>(R.id.number_input)
            await { number.text.filter { it.isDigit() }.toString() == "89990000003" }
            val list = view.findViewById<View>(R.id.contact_list)
            await { texts(list).any { "Carol Petrova" in it } }
            assertTrue(texts(list).none { "Dave Orlov" in it })

            // the call key: the call screen opens and the engine invites the number
            tap(grid, 13)
            await { peer.pump(); peer.activities.any { it.component?.className == CallActivity::class.java.name } }
            assertTrue(peer.receive().startsWith("INVITE sip:89990000003@"))

            // the call screen asks for the microphone, which is not allowed; refused, the call ends
            fun started(c: Class<*>) = peer.activities.last { it.component?.className == c.name }
            Robolectric.buildActivity(CallActivity::class.java, started(CallActivity::class.java)).setup().visible()
            await { peer.pump(); peer.activities.any { it.component?.className == CallPermissionsDialog::class.java.name } }
            Robolectric.buildActivity(CallPermissionsDialog::class.java, started(CallPermissionsDialog::class.java)).setup()
            val ask = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(ask.findViewById<TextView>(android.R.id.message)!!.text.contains(main.getString(R.string.cant_call_without_mic)))
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            peer.pump()
            assertTrue(peer.receive().startsWith("BYE "))
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
