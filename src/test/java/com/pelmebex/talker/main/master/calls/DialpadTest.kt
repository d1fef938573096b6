package com.pelmebex.talker.main.master.calls

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.SipPeer
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer

/** The dial pad as alice uses it: the keys type a number, the contacts with that number show, and the call key calls it over SIP. */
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
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
