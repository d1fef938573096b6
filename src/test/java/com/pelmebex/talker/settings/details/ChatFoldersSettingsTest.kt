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
import ellevio.messenger.ChatStorage
import ellevio.messenger.PredefinedFolder
import ellevio.ui.dsl.TextEditOption
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Chat folders: one made on another device read at sign-in, a suggested folder added, and a new folder named and given bob's chat, both kept at the stand-in and listed (on a tall screen, so the third folder's row is in the list's view). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChatFoldersSettingsTest {
    @Test
    fun suggestedAndNewFoldersAreSavedAndListed() {
        val backend = stubserver.BackendServer().seed().start()
        // Written under the state's lock and before openMainScreen, so the app can only learn of
        // it by reading it at sign-in.
        backend.state.locked { backend.state.accountByUser("alice")!!.folders += buildJsonObject { put("id", "f-home"); put("name", "Home") } }
        val (standIn, main) = openMainScreen(backend)
        try {
            val settings = openSettings(main)
            // toList copies the folders under the lock, so each check reads a snapshot while the
            // app may be writing.
            fun folders() = backend.state.locked { backend.state.accountByUser("alice")!!.folders.toList() }
            tapRow(settings, settings.getString(R.string.settings_chats_folders))
            // Waiting on ChatStorage as well as the screen makes sure the sign-in read reached the
            // app's store, not only the view.
            await { shownText(settings.window.decorView, "Home") != null && Injekt.get<ChatStorage>().folders().any { it.name == "Home" } }
            tapRow(settings, PredefinedFolder.UNREAD.displayName)
            // One tap on a suggestion stores it, under the id PredefinedFolder.UNREAD.id.
            await { folders().any { it["id"]?.jsonPrimitive?.content == PredefinedFolder.UNREAD.id } }

            tapRow(settings, settings.getString(R.string.settings_chat_folders_create))
            // Robolectric only records the start, so the edit screen is built from the intent
            // settings just started.
            val edit = Robolectric.buildActivity(ChatFolderEditActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            edit.findViewById<TextEditOption>(R.id.name_edit).text = "Work"
            tapRow(edit, edit.getString(R.string.folder_choose_chats))
            // The chooser is started for result; its request is kept to route that result back.
            val request = shadowOf(edit).nextStartedActivityForResult
            val choose = Robolectric.buildActivity(ChatListChooseActivity::class.java, request.intent).setup().get()
            await { shownText(choose.window.decorView, "Bob Ivanov") != null }
            tapRow(choose, "Bob Ivanov")
            save(choose)
            // The chooser's result code and intent go to the editor as if the system had returned
            // them.
            shadowOf(edit).receiveResult(request.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
            idle()
            save(edit)
            val bob = backend.state.locked { backend.state.accountByUser("bob")!!.id }
            await {
                // The folder's chats array must hold exactly bob's account id, as a one-item list.
                folders().any { f -> f["name"]?.jsonPrimitive?.content == "Work" && (f["chats"] as JsonArray).map { it.jsonPrimitive.content } == listOf(bob) }
            }
            // Saving finishes the editor, and the settings list then shows the new folder.
            await { edit.isFinishing && shownText(settings.window.decorView, "Work") != null }
        } finally {
            standIn.stop()
        }
    }

    /** Taps the screen's one menu item, Save, on its toolbar. */
    private fun save(activity: Activity) {
        // Idling first lets pending work settle so the menu is ready.
        idle()
        // getItem(0) is the toolbar's first menu item; performIdentifierAction runs it as a tap
        // would.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.run { performIdentifierAction(getItem(0).itemId, 0) }
        // Idling after lets the save's work run before the caller checks its effects.
        idle()
    }
}
