/*
 * Walks through several settings pages in one session against a seeded stub backend. Each change
 * is checked through a local helper that reads a nested key from alice's stored appSettings. Most
 * sections reopen SettingsActivity so each starts from the list. The storage section also follows
 * the editor activities that rows start, by building them from the started intents. The
 * clear-chats and clear-calls rows are checked both in app storage and at the backend.
 */
package com.pelmebex.talker.settings.details

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallListFragment
import com.pelmebex.talker.settings.SettingsActivity
import com.pelmebex.talker.settings.details.editors.AutoloadActivity
import com.pelmebex.talker.settings.details.editors.FaqActivity
import com.pelmebex.talker.settings.details.editors.StorageCleanupActivity
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ChatStorage
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The settings pages that keep plain settings: each opened from its row, changed, and the change saved at the stand-in;
 * the storage page's rows that clear chats and calls.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w340dp-h800dp")
class SettingsPagesTest {
    @Test
    fun appearanceContactsStorageAndSupportPages() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            var settings = openSettings(main)
            // Folds the path through nested objects, so saved("style", "chatBackground") reads
            // appSettings.style.chatBackground as text. A missing key yields null, while a
            // non-object along the way throws.
            fun saved(vararg path: String): String? = backend.state.locked { backend.state.accountByUser("alice")!!.appSettings }
                ?.let { path.fold(it as JsonElement?) { e, k -> e?.jsonObject?.get(k) } }?.jsonPrimitive?.content

            // Appearance: a background picked from the grid and confirmed in its preview is saved
            tapRow(settings, settings.getString(R.string.settings_appearance))
            tapRow(settings, settings.getString(R.string.settings_appearance_backgrounds))
            assertTrue(settings.navigation.detailsFragment is AppearanceBackgroundFragment)
            // The background grid is the first child of the fragment's frame view.
            val grid = settings.navigation.detailsFragment.requireView().findViewById<ViewGroup>(R.id.frame).getChildAt(0) as RecyclerView
            // Picks the third grid item; the holder must already be laid out, or the !! fails.
            grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
            idle()
            // Picking an item leads to the appearance preview rather than saving at once.
            assertTrue(settings.navigation.detailsFragment is AppearanceFragment)
            // The done action's menu item id is the R.string id of its title.
            settings.navigation.detailsToolbar.menu.performIdentifierAction(R.string.action_done, 0)
            idle()
            settings.onBackPressedDispatcher.onBackPressed()
            // The background is saved only after the preview is confirmed and the page is left.
            await { saved("style", "chatBackground") == "resource:1" }

            // Contacts: sorting by last name is saved and the row says so
            settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.settings_contacts))
            tapRow(settings, settings.getString(R.string.settings_contacts_sort_order))
            (ShadowDialog.getLatestDialog() as AlertDialog).apply {
                // Selects the second choice in the single-choice list, which the later checks show
                // is sort by last name.
                listView.performItemClick(null, 1, 1)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            idle()
            assertNotNull(shownText(settings.window.decorView, settings.getString(R.string.settings_contacts_sort_by_lastname)))
            // Sorting by last name is stored as sortByFirstName false.
            await { saved("contacts", "sortByFirstName") == "false" }

            // Storage: automatic download switched off on Wi-Fi is saved; the cache is measured and cleared
            settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.settings_storage))
            tapRow(settings, settings.getString(R.string.settings_attachments_autoload))
            // The row starts AutoloadActivity; building it from that intent lets the test drive
            // it.
            val autoload = Robolectric.buildActivity(AutoloadActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            tapRow(autoload, autoload.getString(R.string.settings_attachments_autoload_state_wifi))
            // One tap on the Wi-Fi row must store autoDownloadOnWifi as false.
            await { saved("attachments", "autoDownloadOnWifi") == "false" }
            autoload.onBackPressedDispatcher.onBackPressed()
            assertTrue(autoload.isFinishing)

            tapRow(settings, settings.getString(R.string.settings_attachments_storage_usage))
            val cleanup = Robolectric.buildActivity(StorageCleanupActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            // The measuring stub hides once the cache size is known, and only then is the clear
            // button used.
            await { cleanup.findViewById<View>(R.id.measuringStub).visibility == View.GONE }
            cleanup.findViewById<View>(R.id.clearButton).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Both the busy cover and the stub must be gone, meaning the clear and the measurement
            // after it have finished.
            await { cleanup.findViewById<View>(R.id.busyCover).visibility == View.GONE && cleanup.findViewById<View>(R.id.measuringStub).visibility == View.GONE }

            // Clearing chats and calls: the dialog's Delete empties them in the app and at the stand-in
            val alice = backend.state.locked { backend.state.accountByUser("alice")!! }
            // The calls list is the RecyclerView in the currently selected tab of the main
            // screen's CallListFragment.
            val calls = (main.supportFragmentManager.findFragmentById(R.id.main_content) as CallListFragment)
                .let { it.getTabViewByNameId(it.selectedTabItem.nameId)!!.findViewById<RecyclerView>(R.id.list) }
            // the calls list's rows and its footer
            await { Injekt.get<ChatStorage>().items().isNotEmpty() && calls.adapter!!.itemCount > 1 }
            tapRow(settings, settings.getString(R.string.settings_personal_data_clear_conversations))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Both sides are checked: local ChatStorage and the backend's chats for alice's
            // account.
            await { Injekt.get<ChatStorage>().items().isEmpty() && backend.state.locked { backend.state.chatsOf(alice).isEmpty() } }
            tapRow(settings, settings.getString(R.string.settings_personal_data_clear_calls))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // An item count of 1 leaves only the footer, so every call row is gone.
            await { backend.state.locked { backend.state.calls.none { it.owner == alice.id } } && calls.adapter!!.itemCount == 1 }

            // Support's FAQ answer and the about page's rating
            settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.navigation_support))
            tapRow(settings, settings.getString(R.string.support_faq1))
            // FaqActivity is built from the intent the FAQ row started.
            val faq = Robolectric.buildActivity(FaqActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            assertNotNull(shownText(faq.window.decorView, faq.getString(R.string.support_faq1)))
            // The answer text view must be non-empty, not just present.
            assertTrue(faq.findViewById<android.widget.TextView>(R.id.text).text.isNotEmpty())

            settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.navigation_about))
            tapRow(settings, settings.getString(R.string.about_rate_app))
            val rate = ShadowDialog.getLatestDialog()
            // Picks the third star, then submits the rating.
            rate.findViewById<View>(R.id.star3).performClick()
            rate.findViewById<View>(R.id.rateButton).performClick()
            idle()
            // The rating is confirmed by the latest toast's text.
            assertEquals(settings.getString(R.string.about_rate_done), ShadowToast.getTextOfLatestToast())
        } finally {
            standIn.stop()
        }
    }
}
