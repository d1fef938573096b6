/*
 * Checks that an audio conference with one picked contact starts on the server, and that the
 * contact is added once the owner answers the PBX's callback. The conferences page's create row
 * opens NewAudioConferenceActivity, where a filtered pick and the create action record a
 * conference with one member. SipPeer then sends an INVITE carrying that conference's id. The
 * full-screen notification's intent is built into CallActivity, and answering through its widget
 * listener makes the server list a second member. The peer is started inside try and stopped in
 * finally along with the first server.
 */
package com.pelmebex.talker.main.details.conference

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.SipPeer
import com.pelmebex.talker.main.master.conferences.ConferencesFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.ui.elements.CallAnswerDeclineWidget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

/**
 * An audio conference from the conferences page: bob picked in NewAudioConferenceActivity, Start asks
 * the stand-in to call the owner back (/conference/callback); the PBX's call back, played by SipPeer
 * with its switch session and answered, adds bob (his SIP number) to the conference (/conference/add).
 */
@RunWith(RobolectricTestRunner::class)
class NewAudioConferenceTest {
    @Test
    fun bobIsAddedOnceTheOwnersCallBackIsAnswered() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        // Created before try but started inside it, so the stop in finally always has a peer
        // object to stop.
        val peer = SipPeer()
        try {
            peer.start()
            // Clicks the icon of the bottom navigation item at index 5.
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(5).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content) as? ConferencesFragment
            val start = main.getString(R.string.conferences_create_audio_conference)
            // Waits for the fragment to be resumed as well as for the create row, before the row
            // is clicked.
            await { page()?.isResumed == true && textView(page()!!.requireView(), start) != null }
            generateSequence(textView(page()!!.requireView(), start) as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            // visible() attaches the activity's window, in addition to the lifecycle steps setup()
            // runs.
            val screen = Robolectric.buildActivity(NewAudioConferenceActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()

            // bob, found by name; his row picks his number (a contact with one number needs no number sheet)
            screen.findViewById<EditText>(R.id.filter).setText("Bob")
            await { textView(screen.window.decorView, "Bob Ivanov") != null }
            // Advances the main looper 300 ms before the row tap, matching the idle used before
            // row taps elsewhere.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            generateSequence(textView(screen.window.decorView, "Bob Ivanov") as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            // The subtitle, formatted with arguments 2 and 8, is the sign that the pick was
            // counted.
            await { screen.supportActionBar?.subtitle == screen.getString(R.string.conferences_audio_conference_count, 2, 8) }
            // The create action is invoked through onOptionsItemSelected with a RoboMenuItem, with
            // no inflated menu needed.
            screen.onOptionsItemSelected(RoboMenuItem(R.id.action_create))
            // Waits until the server records a conference and the screen is finishing.
            await { backend.other.conferences.isNotEmpty() && screen.isFinishing }
            val (confId, members) = backend.other.conferences.entries.single()
            // Before the callback is answered, the conference holds a single member.
            assertEquals(1, members.size)

            // the PBX calls the owner back on that conference's switch session; answered, it adds bob
            val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
            // The Switch-Call-ID header carries confId, which ties the incoming call to the
            // conference just created.
            peer.send("INVITE sip:conference@sip.local.test Conference\r\nSwitch-Call-ID: 5:$confId\r\nSwitch-Call-Context: 77")
            // pump() runs on every poll to move SIP traffic, until a notification with a
            // full-screen intent is posted.
            await { peer.pump(); shadowOf(nm).allNotifications.any { it.fullScreenIntent != null } }
            val call = Robolectric.buildActivity(CallActivity::class.java,
                shadowOf(shadowOf(nm).allNotifications.first { it.fullScreenIntent != null }.fullScreenIntent).savedIntent).setup().visible().get()
            await { call.findViewById<CallAnswerDeclineWidget>(R.id.callAcceptDecline) != null }
            // Calls the widget's listener directly instead of simulating a swipe or tap.
            call.findViewById<CallAnswerDeclineWidget>(R.id.callAcceptDecline).listener!!.onAnswered()
            await { peer.pump(); backend.other.conferences[confId]!!.size == 2 }
            // last() is the member added by the answer and must be the contact's SIP URI.
            assertEquals("sip:bob@sip.local.test", backend.other.conferences[confId]!!.last())
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
