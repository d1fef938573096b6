package com.pelmebex.talker.main.details.call

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import ellevio.ui.elements.CallAnswerDeclineWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * An incoming SIP call: the remote party's INVITE rings the app, whose full-screen notification
 * opens the call screen with the caller's number; answering there connects the call, and the
 * ongoing call notification's end action hangs it up at the engine stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallScreenTest {
    @Test
    fun incomingCallAnsweredOnScreenEndedFromNotification() {
        val (standIn, _) = openMainScreen(stubserver.BackendServer().seed().start())
        val peer = SipPeer()
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            // Must come before any send: start() brings up CallService and waits until SIP is
            // online, so the INVITE has an engine to reach.
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            peer.send("INVITE sip:300@sip.local.test Carol")
            // pump() inside the loop feeds CallService the intents the INVITE causes; the
            // full-screen notification only appears after the service has run them.
            await { peer.pump(); shadowOf(nm).allNotifications.any { it.fullScreenIntent != null } }
            // The call id is read once the notification exists; the engine's later replies are
            // compared against it.
            val callId = calls.current!!.callId
            // savedIntent is the intent the notification's PendingIntent wraps, so the screen
            // opens as a tap on the notification would open it.
            val intent = shadowOf(shadowOf(nm).allNotifications.first { it.fullScreenIntent != null }.fullScreenIntent).savedIntent

            val screen = Robolectric.buildActivity(CallActivity::class.java, intent).setup().visible().get()
            await { screen.findViewById<CallAnswerDeclineWidget>(R.id.callAcceptDecline) != null }
            assertTrue(screen.findViewById<TextView>(R.id.contactNumber).text.contains("300"))

            // the widget's swipe to answer
            screen.findViewById<CallAnswerDeclineWidget>(R.id.callAcceptDecline).listener!!.onAnswered()
            // peek leaves the start intent queued, so the pump() below is what hands it to
            // CallService.
            await { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
            peer.pump()
            // the engine rang the caller when the call came in, and answers now
            assertEquals("RINGING $callId", peer.receive())
            // receive() blocks on the socket for up to its 5000 ms timeout; RINGING was queued
            // first, so OK is the second datagram.
            assertEquals("OK $callId", peer.receive())
            await { peer.pump(); calls.current?.status?.state == CallStates.CONNECTED }
            await { screen.findViewById<android.view.View>(R.id.callEndButton)?.isShown == true }

            // first() throws if no notification carries an action whose intent is
            // ACTION_DROP_CALL.
            val end = shadowOf(nm).allNotifications.flatMap { it.actions?.toList().orEmpty() }
                .first { shadowOf(it.actionIntent).savedIntent.action == com.pelmebex.talker.CallService.Actions.ACTION_DROP_CALL.value }
            // Firing the PendingIntent stands for the user's tap on the end action.
            end.actionIntent.send()
            await { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
            peer.pump()
            assertEquals("BYE $callId", peer.receive())
            // The screen finishing is the end of the call as the user sees it.
            await { screen.isFinishing }
        } finally {
            peer.stop()
            standIn.stop()
        }
    }

    @Test
    fun hangUpButtonPressedAndReleasedBesideItDoesNotHangUp() {
        // No activity is needed; a bare widget is enough for touch dispatch.
        val widget = CallAnswerDeclineWidget(RuntimeEnvironment.getApplication())
        widget.declineOnlyMode = true
        // An exact 1000×300 measure and layout give the widget a known size, so the touch
        // coordinates below fall where intended.
        widget.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        widget.layout(0, 0, 1000, 300)
        var declined = 0
        widget.listener = object : CallAnswerDeclineWidget.Listener {
            override fun onDeclined() { declined++ }
            override fun onAnswered() {}
        }
        // The button's width in pixels, taken from the decline drawable; the touch positions are
        // offsets from it.
        val button = widget.declineDrawable.intrinsicWidth
        // y = 150 is the vertical middle of the 300 px height; each event is recycled after
        // dispatch.
        fun touch(action: Int, x: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 150f, 0)
            .also { widget.onTouchEvent(it); it.recycle() }

        // pressed near the button's right edge, slid off to the right and released there
        touch(MotionEvent.ACTION_DOWN, 500f + button - 2)
        // With a 120 px drawable, the down lands at x = 618 and the up at x = 640.
        touch(MotionEvent.ACTION_UP, 500f + button + 20)
        // A release beside the button must not count as a decline.
        assertEquals(0, declined)
        // The widget must not be left locked after the gesture.
        assertFalse(widget.lockedWithLastUserAction)
    }
}
