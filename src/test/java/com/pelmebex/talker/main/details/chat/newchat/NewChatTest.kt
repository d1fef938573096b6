/*
 * Checks that the chats tab's floating button opens NewChatFragment in the details pane, and that
 * tapping a contact there opens a private chat with bobId. A second pass picks "Create a group",
 * types a topic on pager page 1, picks a member on page 2 and taps Done, which must create a group
 * on the server with exactly the owner and bobId. The app starts each chat through an activity
 * intent, so deliver() passes that intent to the main screen's onNewIntent. It then runs pending
 * fragment transactions before the ChatFragment's "arg1" is checked.
 */
package com.pelmebex.talker.main.details.chat.newchat

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.ChatFragment
import com.pelmebex.talker.main.master.chats.ChatListFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.texts
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.test.platform.app.InstrumentationRegistry
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * From the chats tab's button, NewChatFragment opens a private chat with a picked contact, and
 * creates a group named on its second page with the members picked on its third, at the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class NewChatTest {
    /**
     * The signed-in account; the new group's members must be this id and bobId.
     */
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"

    @Test
    fun privateChatAndGroup() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // The list pane, while details() is the details pane. Both are looked up again on each
            // call.
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)
            fun details() = main.supportFragmentManager.findFragmentById(R.id.details_content)
            // what the app started goes to the singleTop main screen, as Android hands it on
            fun deliver() {
                var next: Intent? = null
                // The elvis keeps the first intent caught, because nextStartedActivity removes it
                // from the queue.
                await { next = next ?: shadowOf(main).nextStartedActivity; next != null }
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, next)
                // The block always returns true, so it only runs the pending fragment
                // transactions.
                await { main.supportFragmentManager.executePendingTransactions(); true }
            }
            // a row's tap, past the list's guard against double taps
            fun tapRow(list: View, text: String) {
                var v: View = textView(list, text)!!
                // Climbs to the direct child of the RecyclerView, so the row itself gets the
                // click.
                while (v.parent !is RecyclerView) v = v.parent as View
                // Advances the main looper 300 ms first, so the row's tap is not dropped by the
                // list's double-tap guard.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
                v.performClick()
            }
            fun openNewChat(): View {
                page()!!.requireView().findViewById<View>(R.id.fab).performClick()
                await { (details() as? NewChatFragment)?.view != null }
                return details()!!.requireView()
            }
            // Waits until ChatStorage has an entry for bobId before the chats tab is opened.
            await { Injekt.get<ChatStorage>()[bobId] != null }
            val tabs = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            // Clicks the bottom navigation item at index 3 and waits until the list pane is a
            // ChatListFragment.
            tabs.getChildAt(3).findViewById<View>(R.id.icon).performClick()
            await { page() is ChatListFragment }

            // a private chat with the contact tapped
            var view = openNewChat()
            await { textView(view, "Bob Ivanov") != null }
            tapRow(view, "Bob Ivanov")
            deliver()
            // "arg1" of the opened ChatFragment is the chat id, here the contact's id.
            await { (details() as? ChatFragment)?.arguments?.getString("arg1") == bobId }

            // a group: its name, then its members, then done
            view = openNewChat()
            await { textView(view, "Create a group") != null }
            tapRow(view, "Create a group")
            // Pager page 1 holds the group's topic field.
            await { view.findViewById<ViewPager>(R.id.pager).currentItem == 1 }
            // If the pager has no child at index 1, the search falls back to the whole fragment
            // view.
            val topic = (view.findViewById<ViewPager>(R.id.pager).getChildAt(1) ?: view).findViewById<EditText>(R.id.group_topic)
            topic.setText("Lunch crew")
            // Next on the details toolbar is pressed only after it becomes enabled.
            await { main.detailsToolbar.menu.findItem(R.id.action_next)?.isEnabled == true }
            main.detailsToolbar.menu.performIdentifierAction(R.id.action_next, 0)
            await { view.findViewById<ViewPager>(R.id.pager).currentItem == 2 }
            val members = view.findViewById<RecyclerView>(R.id.members_list)
            await { textView(members, "Bob Ivanov") != null }
            // Tapping the contact's row on pager page 2 picks them as a member, and Done is then
            // awaited until enabled.
            tapRow(members, "Bob Ivanov")
            await { main.detailsToolbar.menu.findItem(R.id.action_done)?.isEnabled == true }
            main.detailsToolbar.menu.performIdentifierAction(R.id.action_done, 0)
            // The check is made on the server state: a chat with this topic has to appear there.
            await { backend.state.chats.any { it.topic == "Lunch crew" } }
            val group = backend.state.chats.first { it.topic == "Lunch crew" }
            // Compared as sets, so the order of members is ignored.
            assertEquals(setOf(alice, bobId), group.members.toSet())
            // The group's chat is opened from the intent the app starts after the group is
            // created.
            deliver()
            await { (details() as? ChatFragment)?.arguments?.getString("arg1") == group.id }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
