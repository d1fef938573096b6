package com.pelmebex.talker.pick

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.details.chat.ChatFragment
import com.pelmebex.talker.main.details.chat.messages.MessageMenu
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.texts
import ellevio.messenger.ChatStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice forwards Bob's message from their chat's message menu: the forwarding screen lists her
 * chats (the private one and the group), she picks the group, the chat opens with the forward in
 * its draft, and sending it puts a copy in the group at the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ForwardingActivityTest {
    @Test
    fun aMessageForwardedToTheGroupReachesIt() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val bobId = "502@users.messenger.example"
            val teamId = "team@conference.messenger.example"
            await { Injekt.get<ChatStorage>()[bobId] != null && Injekt.get<ChatStorage>()[teamId] != null }
            main.openChat(bobId, null)
            await { chat(main)?.view?.let { textView(it, "Great, see you then.") } != null }
            textView(chat(main)!!.requireView(), "Great, see you then.")!!.performLongClick()
            await { chat(main)!!.childFragmentManager.fragments.filterIsInstance<MessageMenu>().firstOrNull()?.view != null }
            chat(main)!!.childFragmentManager.fragments.filterIsInstance<MessageMenu>().first().requireView().findViewById<View>(R.id.menuForward).performClick()

            val forwarding = Robolectric.buildActivity(ForwardingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val list = forwarding.findViewById<RecyclerView>(R.id.chat_list)
            await { list.childCount == 2 }
            val rows = (0 until list.childCount).map { list.getChildAt(it) }
            assertTrue(textView(rows[0], "Bob Ivanov") != null || textView(rows[1], "Bob Ivanov") != null)
            // the group's name carries its icon before it
            rows.first { row -> texts(row).any { it.endsWith("Team") } }.performClick()
            assertTrue(forwarding.isFinishing)

            // the chat opens as the app opens it, with the forward waiting in the draft
            val open = shadowOf(forwarding).nextStartedActivity
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(main, open)
            await { chat(main)?.arguments?.let { args -> args.keySet().any { args.get(it) == teamId } } == true && chat(main)?.view != null }
            chat(main)!!.requireView().findViewById<View>(R.id.send_button).performClick()
            val team = backend.state.chats.first { it.id == teamId }
            await { team.messages.size == 3 }
            assertEquals("""{"body":"Great, see you then."}""", team.messages.last().payload.toString())
            assertEquals("501@users.messenger.example", team.messages.last().sender)
        } finally {
            standIn.stop()
            backend.stop()
        }
    }

    private fun chat(main: MainActivity) = main.supportFragmentManager.fragments.lastOrNull { it is ChatFragment }
}
