/*
 * Checks that a chat_event message of type chat_vks_call, built from an ended video session in the
 * team chat, appears as a ChatVideoSessionEventView row showing the ended label. It also checks
 * that the row's action opens DetailsDialogActivity with VideoSessionDetailsFragment showing the
 * topic. The session's conference access key, session id and sid are copied into the event
 * payload. The activity started by the row is built by Robolectric, and AuthStorage is
 * deauthorized before the servers stop.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.details.session.VideoSessionDetailsFragment
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import ellevio.messenger.AuthStorage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.endedVideoSession
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.time.Duration

/**
 * The team chat's chat_vks_call event of Bob's ended video session shows as a video-session row
 * (ChatVideoSessionEventView), whose details action opens VideoSessionDetailsFragment.
 */
@RunWith(RobolectricTestRunner::class)
class ChatVideoSessionEventTest {
    private val teamId = "team@conference.messenger.example"

    @Test
    fun videoSessionEventOpensDetails() {
        val backend = stubserver.BackendServer().seed().start()
        val team = backend.state.chats.first { it.id == teamId }
        // The account with id 502 is both the session's owner here and the event's author.
        val bob = backend.state.account("502@users.messenger.example")!!
        // The topic "Weekly sync" given here is the same text the details screen must show at the
        // end.
        val session = backend.state.endedVideoSession(team, bob, "Weekly sync")
        backend.state.addMessage(team, bob, "chat_event", buildJsonObject {
            put("type", "chat_vks_call"); put("by", buildJsonObject { put("account", bob.id) }); put("topic", "Weekly sync")
            put("accessKey", session.conference.accessKey); put("sessionId", session.conference.sessionId); put("callSid", session.sid)
        }, null)
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, teamId)
            val list = chat.requireView().findViewById<RecyclerView>(R.id.messages)
            // Returns the first attached child whose view holder is a ChatVideoSessionEventView,
            // or null while that row is not laid out.
            fun row() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { list.getChildViewHolder(it) is ChatVideoSessionEventView }
            // the event is the newest message, below the unread ones the chat opens at
            await { list.scrollToPosition(list.adapter!!.itemCount - 1); row() != null }
            assertTrue(main.getString(R.string.videocall_button_ended) in texts(row()!!))
            // Lets 300 ms of main-looper time pass before the tap, the same idle used before row
            // taps in the other tests here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            row()!!.findViewById<android.view.View>(R.id.action).performClick()
            // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
            // line still returns it.
            await { shadowOf(main).peekNextStartedActivity() != null }
            val details = Robolectric.buildActivity(DetailsDialogActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // Waits for both the fragment and its view, since the topic text can only be found
            // once the view exists.
            await { details.supportFragmentManager.fragments.any { it is VideoSessionDetailsFragment && it.view != null } }
            await { "Weekly sync" in texts(details.window.decorView) }
        } finally {
            // Logs the account out through AuthStorage before the servers are stopped.
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
