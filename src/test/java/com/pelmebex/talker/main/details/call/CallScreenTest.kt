package com.pelmebex.talker.main.details.call

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.ui.elements.NumpadAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * An outgoing SIP call as a user makes it: a number called from the main screen opens the call
 * screen; the remote party answers, the screen shows its buttons with the keypad hidden, and its
 * hold, mute, keypad and end buttons reach the SIP engine stand-in; after the call, its feedback screen is shown and closed with a like.
 */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    @Test
    fun outgoingCallHoldMuteDtmfHangUp() {
        val (standIn, main) = openMainScreen(stubserver.BackendServer().seed().start())
        val peer = SipPeer()
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            // the fifth answered call asks for feedback
            ellevio.settings.appSettings = ellevio.settings.appSettings.copy(calls = ellevio.messenger.AppSettings.CallsSettings(feedback = true, feedbackCounter = 4))
            CallOptionsDialog.call(main, "200")
            await { peer.pump(); peer.activities.any { it.component?.className == CallActivity::class.java.name } }
            val callId = calls.current!!.callId
            assertEquals("INVITE sip:200@sip.local.test $callId", peer.receive())

            val screen = Robolectric.buildActivity(CallActivity::class.java, peer.activities.last()).setup().visible().get()
            await { screen.findViewById<View>(R.id.callEndButton) != null }
            peer.send("ANSWER $callId")
            await { calls.current?.status?.state == CallStates.CONNECTED }
            // the connected call shows its party and buttons; the keypad stays hidden until asked for
            await { screen.findViewById<View>(R.id.inCallButtons).isShown && screen.findViewById<View>(R.id.contactInfoPanel).isShown }
            assertTrue(!screen.findViewById<View>(R.id.numpadFragment).isShown && screen.findViewById<View>(R.id.holdButton).isShown)

            screen.findViewById<View>(R.id.holdButton).performClick()
            peer.pump()
            assertEquals("HOLD $callId", peer.receive())
            await { calls.current?.status?.state == CallStates.HOLD }
            screen.findViewById<View>(R.id.holdButton).performClick()
            peer.pump()
            assertEquals("RESUME $callId", peer.receive())

            screen.findViewById<View>(R.id.muteButton).performClick()
            await { peer.pump(); calls.current!!.isMuted }

            screen.findViewById<View>(R.id.keypadButton).performClick()
            // the keypad, hidden till now, lays out its keys once shown
            await { screen.findViewById<View>(R.id.numpadFragment).isShown && screen.findViewById<GridView>(R.id.numpadView).childCount > 0 }
            press(screen.findViewById(R.id.numpadView), "5")
            peer.pump()
            assertTrue(peer.receive().startsWith("DTMF 5 "))

            screen.findViewById<View>(R.id.callEndButton).performClick()
            peer.pump()
            assertEquals("BYE $callId", peer.receive())
            await { screen.isFinishing }

            // after the call: its feedback screen, liked
            await { peer.pump(); peer.activities.any { it.component?.className == CallFeedback::class.java.name } }
            val feedback = Robolectric.buildActivity(CallFeedback::class.java, peer.activities.last { it.component?.className == CallFeedback::class.java.name }).setup().visible().get()
            await { feedback.findViewById<View>(R.id.like) != null }
            feedback.findViewById<View>(R.id.like).performClick()
            await { feedback.isFinishing }
        } finally {
            peer.stop()
            standIn.stop()
        }
    }

    // a touch on the key's place in the grid, as NumpadAdapter reads it
    private fun press(grid: GridView, key: String) {
        val adapter = grid.adapter as NumpadAdapter
        val position = (0 until adapter.count).first { adapter.keyValueByPosition(it) == key }
        val child = grid.getChildAt(position - grid.firstVisiblePosition)
        val x = child.left + child.width / 2f
        val y = child.top + child.height / 2f
        val t = SystemClock.uptimeMillis()
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }
}
