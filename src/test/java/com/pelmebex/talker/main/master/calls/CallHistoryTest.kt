package com.pelmebex.talker.main.master.calls

import android.app.Dialog
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallDetailsFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer
import stubserver.ctiCall
import stubserver.ctiCallEnded

/**
 * The calls page as alice uses it: after another page and back it lists the history again with a
 * call made meanwhile, a period from the toolbar's filter shows its badge and is
 * cleared again, the missed tab lists only missed calls and leaving the page resets the missed
 * count, a row's info button opens the call's details, and a row's menu copies and deletes.
 */
@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun names(list: RecyclerView) =
        all(list).filter { it.id == R.id.name && it.isShown }.map { (it as TextView).text.toString() }

    private fun row(list: RecyclerView, name: String): View =
        list.findContainingItemView(all(list).first { it.id == R.id.name && (it as TextView).text.toString() == name })!!

    @Test
    fun periodMissedDetailsAndMenu() {
        val backend = BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            var page = main.supportFragmentManager.findFragmentById(R.id.main_content) as CallListFragment
            fun list() = page.getTabViewByNameId(page.selectedTabItem.nameId)!!.findViewById<RecyclerView>(R.id.list)
            await { names(list()).contains("Carol Petrova") }

            // another page and back: the history again, newest first, with a call made meanwhile
            val bottom = main.findViewById<ViewGroup>(R.id.main_bottom_navigation)
            bottom.getChildAt(2).findViewById<View>(R.id.icon).performClick()
            await { main.supportFragmentManager.findFragmentById(R.id.main_content) !is CallListFragment }
            backend.ctiCallEnded(backend.ctiCall("alice", "200", true), 30)
            bottom.getChildAt(0).findViewById<View>(R.id.icon).performClick()
            await { (main.supportFragmentManager.findFragmentById(R.id.main_content) as? CallListFragment)?.also { page = it }?.isResumed == true }
            await { names(list()) == listOf("200", "Bob Ivanov", "Carol Petrova", "Bob Ivanov") }

            // the toolbar's filter: the week's calls, with the period's badge
            main.mainToolbar.menu.performIdentifierAction(R.id.action_filter, 0)
            await { (ShadowDialog.getLatestDialog() as Dialog?)?.findViewById<View>(R.id.period_week) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.period_week).performClick()
            val badge = { page.getTabViewByNameId(page.selectedTabItem.nameId)!!.findViewById<View>(R.id.periodFrame) }
            await { badge().isShown && badge().findViewById<TextView>(R.id.periodValue).text.isNotBlank() }
            await { names(list()).contains("Carol Petrova") }
            badge().findViewById<View>(R.id.clearButton).performClick()
            await { !badge().isShown }

            // the title's type picker: missed calls only
            main.mainToolbar.titleView()!!.performClick()
            await { (ShadowDialog.getLatestDialog() as Dialog?)?.findViewById<View>(R.id.missed) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.missed).performClick()
            // the picker reopens the main screen on the calls page's missed tab
            val next = shadowOf(main).nextStartedActivity
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, next)
            val before = page
            await { (main.supportFragmentManager.findFragmentById(R.id.main_content) as CallListFragment).also { page = it } !== before && page.isResumed }
            await { page.selectedTabIndex == 1 && names(list()) == listOf("Bob Ivanov") }
            // the missed call's number and its age, apart
            val subtitle = row(list(), "Bob Ivanov").findViewById<TextView>(R.id.subtitle).text.toString()
            assertTrue(subtitle, Regex(".*\\d, \\d+ minutes ago").matches(subtitle))

            // the row's info button: the call's details
            row(list(), "Bob Ivanov").findViewById<View>(R.id.info_button).performClick()
            await { main.supportFragmentManager.findFragmentById(R.id.details_content) is CallDetailsFragment }
            main.closeDetails()

            // the row's menu: copy the number, then delete the call at the stand-in
            fun menuItem(title: Int) {
                row(list(), "Bob Ivanov").performLongClick()
                await { ShadowDialog.getLatestDialog()?.isShowing == true && all(ShadowDialog.getLatestDialog().window!!.decorView).any { it is AdapterView<*> && it.count > 0 } }
                val items = all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<AdapterView<*>>().first { it.count > 0 }
                val at = (0 until items.count).first { (items.getItemAtPosition(it) as android.view.MenuItem).title == main.getString(title) }
                items.performItemClick(items.getChildAt(at), at, items.getItemIdAtPosition(at))
            }
            menuItem(R.string.menu_item_copy)
            val clip = main.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
            assertTrue(clip, clip.isNotBlank())
            val missedCall = backend.state.calls.first { it.owner == backend.state.accountByUser("alice")!!.id && !it.answered }
            menuItem(R.string.menu_item_delete)
            await { missedCall !in backend.state.calls && names(list()).isEmpty() }

            // leaving the page marks the missed calls seen at the stand-in
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(2).findViewById<View>(R.id.icon).performClick()
            await { backend.state.accountByUser("alice")!!.missedCallsCount == 0 }
        } finally {
            standIn.stop()
        }
    }
}
