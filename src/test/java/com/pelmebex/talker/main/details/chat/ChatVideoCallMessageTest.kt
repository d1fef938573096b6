/*
 * Seeds Bob's private chat with a videocall message that carries a fixed joinUrl, opens the chat,
 * and looks for a join button among the list's attached rows. It waits until the button is shown
 * and the app reports video support, then taps the button. The test passes once a
 * VideoCallInChatDialog among the chat's fragments holds that link in its arg2 argument.
 */
package com.pelmebex.talker.main.details.chat

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.videocalls.VideoCallInChatDialog
import ellevio.mango.await
import ellevio.mango.allFragments
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Bob's video-call message in Alice's chat: its join button opens the chat's video-call sheet for that link. */
@RunWith(RobolectricTestRunner::class)
class ChatVideoCallMessageTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun videoCallMessageJoins() {
        val backend = stubserver.BackendServer().seed().start()
        val state = backend.state
        val link = "https://vc.example/call/abc"
        state.locked {
            val private = state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            state.addMessage(private, state.account(bobId)!!, "videocall", buildJsonObject { put("joinUrl", link) }, null)
        }
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            val list = chat.requireView().findViewById<RecyclerView>(R.id.messages)
            // Searches only attached child views, so join() stays null until the message row is
            // laid out. It is re-run on each poll rather than kept.
            fun join() = (0 until list.childCount).firstNotNullOfOrNull { list.getChildAt(it).findViewById<View>(R.id.join) }
            await { join()?.isShown == true }
            // the server's product features (video calls) have reached the app
            await { ellevio.utils.supportsVideo() }
            join()!!.performClick()
            // The dialog is matched by its link, so a sheet opened for any other link would not
            // pass.
            await { allFragments(chat).any { it is VideoCallInChatDialog && it.requireArguments().getString("arg2") == link } }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

}
