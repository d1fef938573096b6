package com.pelmebex.talker.main

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallListFragment
import com.pelmebex.talker.main.master.chats.ChatListFragment
import com.pelmebex.talker.main.master.contacts.ContactListFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.BackendServer

/** The main screen's bottom tabs as alice meets them after signing in, on the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTabsTest {
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun tabsShowTheirWordsAndTheStandInsCallsContactsAndChats() {
        val backend = BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            val tabs = (0 until bottom.childCount).map { bottom.getChildAt(it) }
            // each tab shows its word under its icon
            assertEquals(listOf(R.string.main_tab_calls, R.string.main_tab_dialpad, R.string.main_tab_contacts, R.string.main_tab_chats,
                R.string.main_tab_webchats, R.string.main_tab_conferences).map { main.getString(it) },
                tabs.map { it.findViewById<TextView>(R.id.title).text.toString() })
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)

            // the calls page comes first: the seeded calls with their party's name, not "?"
            assertTrue(page() is CallListFragment)
            await { texts(page()!!.requireView()).contains("Bob Ivanov") }
            assertTrue(texts(page()!!.requireView()).contains("Carol Petrova"))

            // the contacts page lists the company's roster
            tabs[2].findViewById<View>(R.id.icon).performClick()
            await { page() is ContactListFragment && page()!!.isResumed }
            // its sections: favourites, the company's staff, personal contacts
            await { texts(page()!!.requireView()).size >= 3 }

            // the chats page: the group chat with its last message
            tabs[3].findViewById<View>(R.id.icon).performClick()
            await { page() is ChatListFragment && texts(page()!!.requireView()).any { "Team" in it } }
            assertTrue(texts(page()!!.requireView()).any { "Thanks!" in it })
        } finally {
            standIn.stop()
        }
    }
}
