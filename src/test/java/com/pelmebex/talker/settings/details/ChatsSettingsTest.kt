package com.pelmebex.talker.settings.details

import android.view.View
import android.widget.EditText
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.SettingsPageName
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.ui.dsl.SwitchOption
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chats page: "show that I am typing" switched off is shown so again, and typing in the chat with bob then tells him nothing (before, it told him). */
@RunWith(RobolectricTestRunner::class)
class ChatsSettingsTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun typingSwitchedOffIsKeptAndNoLongerSent() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val bob = backend.state.accountByUser("bob")!!
            fun typingToBob() = backend.state.locked { backend.state.events.count { it.recipient == bob.id && it.body["type"]?.jsonPrimitive?.content == "407" } }
            val input = openChatScreen(main, bobId).requireView().findViewById<EditText>(R.id.text_input)
            // Six seconds of looper clock pass before the first keystrokes.
            idle(6000)
            input.setText("Hel")
            await { typingToBob() == 1 }
            // Clearing the input ends this round of typing.
            input.setText("")

            val settings = openSettings(main)
            val title = settings.getString(R.string.settings_chats_typing)
            tapRow(settings, settings.getString(R.string.settings_chats))
            tapRow(settings, title)
            // A fresh settings screen opened straight on the chats page shows the stored value,
            // not the first screen's switch.
            val again = openSettings(main, SettingsPageName.CHATS)
            var row: View = shownText(again.window.decorView, title)!!
            // Climbs from the title text to the SwitchOption row that holds it.
            while (row !is SwitchOption) row = row.parent as View
            assertFalse(row.state)

            idle(6000)
            input.setText("Hello")
            idle(3000)
            // The looper clock drives only main-thread work; a real one-second sleep also gives
            // other threads time to send a notice, so a count still at 1 shows none went out.
            Thread.sleep(1000)
            assertEquals(1, typingToBob())
        } finally {
            standIn.stop()
        }
    }
}
