package com.pelmebex.talker.settings.details

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.PredefinedFolder
import ellevio.ui.dsl.TextEditOption
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chat folders: a suggested folder added, and a new folder named and given bob's chat, both kept at the stand-in and listed. */
@RunWith(RobolectricTestRunner::class)
class ChatFoldersSettingsTest {
    @Test
    fun suggestedAndNewFoldersAreSavedAndListed() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            fun folders() = backend.state.locked { backend.state.accountByUser("alice")!!.folders.toList() }
            tapRow(settings, settings.getString(R.string.settings_chats_folders))
            tapRow(settings, PredefinedFolder.UNREAD.displayName)
            await { folders().any { it["id"]?.jsonPrimitive?.content == PredefinedFolder.UNREAD.id } }

            tapRow(settings, settings.getString(R.string.settings_chat_folders_create))
            val edit = Robolectric.buildActivity(ChatFolderEditActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            edit.findViewById<TextEditOption>(R.id.name_edit).text = "Work"
            tapRow(edit, edit.getString(R.string.p21_folder_choose_chats))
            val request = shadowOf(edit).nextStartedActivityForResult
            val choose = Robolectric.buildActivity(ChatListChooseActivity::class.java, request.intent).setup().get()
            await { shownText(choose.window.decorView, "Bob Ivanov") != null }
            tapRow(choose, "Bob Ivanov")
            save(choose)
            shadowOf(edit).receiveResult(request.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
            idle()
            save(edit)
            val bob = backend.state.locked { backend.state.accountByUser("bob")!!.id }
            await {
                folders().any { f -> f["name"]?.jsonPrimitive?.content == "Work" && (f["chats"] as JsonArray).map { it.jsonPrimitive.content } == listOf(bob) }
            }
            await { edit.isFinishing && shownText(settings.window.decorView, "Work") != null }
        } finally {
            standIn.stop()
        }
    }

    /** Taps the screen's one menu item, Save, on its toolbar. */
    private fun save(activity: Activity) {
        idle()
        activity.findViewById<Toolbar>(R.id.toolbar).menu.run { performIdentifierAction(getItem(0).itemId, 0) }
        idle()
    }
}
