package com.pelmebex.talker.main.master.chats

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.test.platform.app.InstrumentationRegistry
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer

/**
 * The chats page as alice uses it: the toolbar title's filter picker shows only group chats and the
 * toolbar's search finds chats by name and messages at the stand-in; back closes it, with every chat shown again.
 */
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    @Test
    fun filterPickerAndSearch() {
        val backend = BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(3).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content) as? ChatListFragment
            fun shown() = page()?.takeIf { it.isResumed }?.let { p ->
                p.getTabViewByNameId(p.selectedTabItem.nameId)?.findViewById<View>(R.id.chat_list)?.let(::texts)
            }.orEmpty()
            await { shown().any { "Thanks!" in it } && shown().any { "Great, see you then." in it } }

            // the title opens the filter picker; groups leaves only the team chat
            main.mainToolbar.performClick()
            await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.groups) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.groups).performClick()
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(main).nextStartedActivity)
            await { page()?.selectedTabIndex == 4 && shown().any { "Thanks!" in it } }
            assertFalse(shown().any { "Great, see you then." in it })

            // the toolbar's search goes back to all chats: a message found at the stand-in, then a chat by its name
            val item = main.mainToolbar.menu.findItem(R.id.action_search)
            item.expandActionView()
            (item.actionView as SearchView).setQuery("meeting", false)
            await { page()?.selectedTabIndex == 0 && shown().any { "meeting today" in it } }
            (item.actionView as SearchView).setQuery("Team", false)
            await { shown().any { "Thanks!" in it } && shown().none { "Great, see you then." in it } }

            // back closes the search: every chat again
            main.onBackPressedDispatcher.onBackPressed()
            await { shown().any { "Thanks!" in it } && shown().any { "Great, see you then." in it } }
        } finally {
            standIn.stop()
        }
    }
}
