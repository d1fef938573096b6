package com.pelmebex.talker.main.master

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.conference.RoomViewFragment
import com.pelmebex.talker.main.master.calls.CallListFragment
import com.pelmebex.talker.main.master.conferences.ConferencesFragment
import com.pelmebex.talker.main.master.contacts.ContactListFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.texts
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.BackendServer

/**
 * The toolbar's search on the calls and contacts pages, and the conferences page with the
 * company's room from the stand-in: listed, found by search, and opened in the details pane.
 */
@RunWith(RobolectricTestRunner::class)
class MainPagesSearchTest {
    @Test
    fun pagesSearchAndTheConferencesPageOpensARoom() {
        val backend = BackendServer().seed()
        // getOrPut creates the list under "100001" if seeding left none there, so the room is
        // appended rather than replacing other rooms.
        backend.state.rooms.getOrPut("100001") { mutableListOf() } += buildJsonObject {
            put("account", "room700@conference.messenger.example"); put("name", "Daily standup"); put("number", 700)
            put("size", 10); put("usage_strategy", 0); put("auth_strategy", 0)
        }
        // The room goes into the state before start(), so it is already there when openMainScreen
        // makes the app's first requests.
        backend.start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val tabs = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)
            // This yields an empty list while there is no page, the page is not resumed or it has
            // no view, so await keeps polling through fragment changes. Only texts whose TextView
            // isShown count, so rows hidden by a filter do not match.
            fun shown() = page()?.takeIf { it.isResumed }?.view?.let { v -> texts(v).filter { textView(v, it)?.isShown == true } }.orEmpty()
            fun search(query: String) {
                val item = main.mainToolbar.menu.findItem(R.id.action_search)
                // The action view is expanded only once, and later searches reuse the open
                // SearchView. setQuery with submit false applies the text as it is typed.
                if (!item.isActionViewExpanded) item.expandActionView()
                (item.actionView as SearchView).setQuery(query, false)
            }

            // calls: only Carol's call
            await { page() is CallListFragment && shown().contains("Carol Petrova") && shown().contains("Bob Ivanov") }
            search("Carol")
            // The step before saw both names, so losing Bob here shows that the query filtered the
            // list.
            await { shown().contains("Carol Petrova") && !shown().contains("Bob Ivanov") }

            // contacts: Dave, not Bob
            tabs.getChildAt(2).findViewById<View>(R.id.icon).performClick()
            // The bottom bar's third child, index 2, is the contacts tab.
            await { page() is ContactListFragment && shown().isNotEmpty() }
            search("Dave")
            // This uses a substring match, because a contact row's text may hold more than the
            // name.
            await { shown().any { "Dave Orlov" in it } }
            // The await only proved that Dave appeared, so Bob's absence is asserted separately.
            assertFalse(shown().any { "Bob Ivanov" in it })

            // conferences: the room, found by its name, opens its card
            tabs.getChildAt(5).findViewById<View>(R.id.icon).performClick()
            await { page() is ConferencesFragment && shown().contains("Daily standup") }
            // "stand" is only part of the room's name, so this checks that the search matches a
            // fragment of a name.
            search("stand")
            await { shown().contains("Daily standup") }
            val list = page()!!.requireView().findViewById<RecyclerView>(R.id.tabConferences)
            // The click goes to the list item that holds the name's TextView, not to the text
            // itself.
            list.findContainingItemView(textView(list, "Daily standup")!!)!!.performClick()
            // The room opens in details_content, a separate pane, while main_content keeps the
            // list.
            await { main.supportFragmentManager.findFragmentById(R.id.details_content) is RoomViewFragment }
            await { texts(main.findViewById(R.id.details_content)).any { "Daily standup" in it } }
        } finally {
            standIn.stop()
        }
    }
}
