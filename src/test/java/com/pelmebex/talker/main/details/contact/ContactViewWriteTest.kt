/*
 * Opens Bob Ivanov's details from the contacts tab, taps the message button, picks the chat in the
 * sheet that appears and checks which chat the main screen ends up showing. The local open() finds
 * a section's list, brings the named row into view, taps it and waits for the details pane to show
 * the name. openedChat() passes the next started intent back into the main activity as a new
 * intent, then reads the chat id from the ChatFragment's arguments. Because it returns null until
 * that happens, the caller polls it inside await.
 */
package com.pelmebex.talker.main.details.contact

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.details.chat.ChatFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Write from a coworker's view: its message button offers his chat beside his mobile number, and opens the chat. */
@RunWith(RobolectricTestRunner::class)
class ContactViewWriteTest {
    @Test
    fun aCoworkerIsWrittenFromHisView() {
        val (standIn, main) = openMainScreen(stubserver.BackendServer().seed().start())
        try {
            val app = RuntimeEnvironment.getApplication()
            val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            bottom.getChildAt(2).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)!!.requireView()
            val details = main.findViewById<View>(R.id.details_content)
            // The header is a string resource id, and each lookup resolves it again through
            // main.getString.
            fun open(header: Int, name: String) {
                await { textView(page(), main.getString(header)) != null }
                // Climbs from the header's text view to its first RecyclerView ancestor, which is
                // the list that holds the named row.
                val list = generateSequence(textView(page(), main.getString(header)) as View) { it.parent as? View }.first { it is RecyclerView } as RecyclerView
                if (textView(page(), name) == null) (textView(page(), main.getString(header))!!.parent as View).performClick()
                // Scrolling to the last adapter position on each poll binds the rows near the end
                // until the name appears.
                await { list.scrollToPosition(list.adapter!!.itemCount - 1); textView(page(), name) != null }
                generateSequence(textView(page(), name) as View) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
                // The details pane showing the name confirms that the tap opened this contact.
                await { textView(details, name) != null }
            }
            // the chat the app opens reaches the main screen, as Android hands it to the singleTop activity
            fun openedChat(): String? {
                // Checks the application's queue of started activities first, then the main
                // activity's. Returning null when both are empty lets the caller's await keep
                // polling.
                val next = shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity ?: return null
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, next)
                // The block always yields true, so this is a single flush of the fragment
                // transactions that the new intent queued.
                await { main.supportFragmentManager.executePendingTransactions(); true }
                // The chat id comes from the "arg1" argument. Any fragment other than a
                // ChatFragment in details_content gives null.
                return (main.supportFragmentManager.findFragmentById(R.id.details_content) as? ChatFragment)?.arguments?.getString("arg1")
            }

            open(R.string.contact_list_staff_header, "Bob Ivanov")
            await { details.findViewById<View>(R.id.message)?.isShown == true }
            details.findViewById<View>(R.id.message).performClick()
            val contact = main.supportFragmentManager.findFragmentById(R.id.details_content)!!
            // The sheet is found as any DialogFragment among the children of the contact fragment.
            await { contact.childFragmentManager.fragments.any { it is DialogFragment } }
            val sheet = (contact.childFragmentManager.fragments.first { it is DialogFragment } as DialogFragment).requireView()
            sheet.findViewById<View>(R.id.sendMessageButton).performClick()
            var chat: String? = null
            // chat keeps the first non-null id. Each poll consumes at most one started intent per
            // queue.
            await { chat = chat ?: openedChat(); chat != null }
            // The expected chat is Bob's account id, the same address used for him in the other
            // contact tests.
            assertEquals("502@users.messenger.example", chat)
        } finally {
            standIn.stop()
        }
    }
}
