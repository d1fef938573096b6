package com.pelmebex.talker.main.details.session

import android.view.View
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import ellevio.messenger.AuthStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.endedVideoSession
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * A video session Bob held in the team chat has ended: its video-call message shows in the chat, and
 * its button opens the session's details (VideoSessionDetailsFragment) from Alice's calls history
 * at the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ChatVideoSessionTest {
    private val teamId = "team@conference.messenger.example"

    @Test
    fun videoCallMessageOpensSessionDetails() {
        val backend = stubserver.BackendServer().seed().start()
        val team = backend.state.chats.first { it.id == teamId }
        // "Weekly sync" is the session's title, which the details screen must show at the end.
        backend.state.endedVideoSession(team, backend.state.account("502@users.messenger.example")!!, "Weekly sync")
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, teamId)
            // The join button appears only after the chat's messages load.
            await { chat.requireView().findViewById<View>(R.id.join) != null }
            chat.requireView().findViewById<View>(R.id.join).performClick()
            // peek leaves the intent in the queue, so the next line can still take it with
            // nextStartedActivity.
            await { shadowOf(main).peekNextStartedActivity() != null }
            val details = Robolectric.buildActivity(DetailsDialogActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            // The fragment must have its view created, not merely be added.
            await { details.supportFragmentManager.fragments.any { it is VideoSessionDetailsFragment && it.view != null } }
            await { "Weekly sync" in texts(details.window.decorView) }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
