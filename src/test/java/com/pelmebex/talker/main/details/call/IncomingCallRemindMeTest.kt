/*
 * Follows two incoming calls that peer sends as INVITEs. The first call's full-screen notification
 * intent builds the call screen; its remind-me button makes peer receive RINGING then BYE, and
 * firing the first scheduled alarm must post a two-action notification whose first action opens
 * TrampolineActivity carrying 300. The second call is answered by sending the action that answers
 * accepts and then building TrampolineActivity, and is ended by headsetButton's media-button
 * broadcast. Most waits pump peer so its messages are handled while polling.
 */
package com.pelmebex.talker.main.details.call

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import com.pelmebex.talker.R
import com.pelmebex.talker.TrampolineActivity
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import ellevio.ui.elements.CallAnswerDeclineWidget
import org.junit.Assert.assertEquals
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
 * An incoming SIP call declined with "remind me": the call ends at the engine stand-in, and the
 * reminder's alarm, when it fires, shows RemindMeReceiver's notification with a call-back action.
 * The next call is answered from its notification's action and hung up with the headset's button
 * (HeadsetMediaButtonBroadcastReceiver).
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallRemindMeTest {
    @Test
    fun declinedWithRemindMeThenNotificationAnswersAndHeadsetEnds() {
        val (standIn, _) = openMainScreen(stubserver.BackendServer().seed().start())
        val peer = SipPeer()
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            peer.send("INVITE sip:300@sip.local.test Carol")
            // The incoming call shows as the notification with a full-screen intent; its saved
            // Intent builds the call screen on the next lines.
            await { peer.pump(); shadowOf(nm).allNotifications.any { it.fullScreenIntent != null } }
            val callId = calls.current!!.callId
            val intent = shadowOf(shadowOf(nm).allNotifications.first { it.fullScreenIntent != null }.fullScreenIntent).savedIntent
            val screen = Robolectric.buildActivity(CallActivity::class.java, intent).setup().visible().get()
            await { screen.findViewById<CallAnswerDeclineWidget>(R.id.callAcceptDecline) != null }

            screen.findViewById<android.view.View>(R.id.remindMeButton).performClick()
            peer.pump()
            // Peer must receive RINGING and then BYE for the same call id, in that order.
            assertEquals("RINGING $callId", peer.receive())
            assertEquals("BYE $callId", peer.receive())
            await { screen.isFinishing }

            // the reminder's alarm fires
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            // Only the first scheduled alarm is fired; the test takes it to be the reminder.
            val alarm = alarms.scheduledAlarms.first()
            alarm.operation!!.send()
            // The reminder is the notification with exactly two actions, and its first action is
            // the call back.
            await { shadowOf(nm).allNotifications.any { it.actions?.size == 2 } }
            val reminder = shadowOf(nm).allNotifications.first { it.actions?.size == 2 }
            val call = shadowOf(reminder.actions[0].actionIntent).savedIntent
            assertEquals(TrampolineActivity::class.java.name, call.component?.className)
            // Any extra whose string form contains 300 is enough, so the check does not depend on
            // the extra's key or type.
            assertTrue(call.extras!!.keySet().any { call.extras!!.get(it)?.toString()?.contains("300") == true })

            // the next call: its notification's answer action answers it, and the headset's button hangs up
            peer.send("INVITE sip:301@sip.local.test Dave")
            // The wait needs a call id other than the first and a ringing incoming state, so state
            // left from the declined call cannot satisfy it.
            await { peer.pump(); calls.current?.let { it.callId != callId && it.isRingingIncoming() } == true }
            val next = calls.current!!.callId
            assertEquals("RINGING $next", peer.receive())
            // Searches actions across all notifications; answers matches both the answer action
            // and this call's id.
            await { shadowOf(nm).allNotifications.flatMap { it.actions?.toList().orEmpty() }.any { answers(it, next) } }
            shadowOf(nm).allNotifications.flatMap { it.actions?.toList().orEmpty() }.first { answers(it, next) }.actionIntent.send()
            await { peer.pump(); peer.activities.any { it.component?.className == TrampolineActivity::class.java.name } }
            // The trampoline started by the action is built here; the wait below then expects
            // CONNECTED, and peer must receive OK.
            Robolectric.buildActivity(TrampolineActivity::class.java, peer.activities.last { it.component?.className == TrampolineActivity::class.java.name }).setup()
            await { peer.pump(); calls.current?.status?.state == CallStates.CONNECTED }
            assertEquals("OK $next", peer.receive())
            Thread.sleep(400) // the listener takes presses 300 ms apart
            headsetButton()
            peer.pump()
            assertEquals("BYE $next", peer.receive())
        } finally {
            peer.stop()
            standIn.stop()
        }
    }

    /**
     * True only when the action's intent asks for ACTION_ANSWER_CALL and names this call id, so an
     * action for the earlier call or another kind of action cannot match.
     */
    private fun answers(action: android.app.Notification.Action, callId: String): Boolean {
        val intent = shadowOf(action.actionIntent).savedIntent
        return intent.getStringExtra(TrampolineActivity.ARG_SERVICE_ACTION) == com.pelmebex.talker.CallService.Actions.ACTION_ANSWER_CALL.value &&
            intent.getStringExtra(TrampolineActivity.ARG_SERVICE_EXTRA) == callId
    }

    private fun headsetButton() {
        val app = RuntimeEnvironment.getApplication()
        // An explicit broadcast to HeadsetMediaButtonBroadcastReceiver holding a key-up of
        // KEYCODE_HEADSETHOOK.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, HeadsetMediaButtonBroadcastReceiver::class.java)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)))
        // Idling the main looper delivers the broadcast before the caller pumps peer and expects
        // BYE.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
