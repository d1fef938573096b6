/*
 * Seeds Bob's private chat with a stored file and a matching "file" message on a BackendServer,
 * then opens the main and chat screens against it. The test finds the file's row by its name and
 * taps the row's type icon until an activity start is recorded. It then checks that intent and
 * reads the file's content back through the content resolver. The finally block signs out and
 * stops both servers in every outcome.
 */
package com.pelmebex.talker.main.details.chat

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Bob's file in Alice's chat: a tap on its icon downloads it from the stand-in's files base, the
 * next tap hands it to another app as ACTION_VIEW of the app's file provider URI.
 */
@RunWith(RobolectricTestRunner::class)
class ChatReceivedFileTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun receivedFileOpensInAnotherApp() {
        val backend = stubserver.BackendServer().seed().start()
        val state = backend.state
        state.locked {
            val private = state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            // The bytes and the name are keyed by the same id f1 that ends the download path
            // below, and the final assertion compares against these bytes.
            state.files["f1"] = "quarterly report".toByteArray()
            state.fileNames["f1"] = "report.txt"
            state.addMessage(private, state.account(bobId)!!, "file", buildJsonObject {
                put("url", buildJsonObject { put("path", "${backend.filesBase}/download/f1") })
                // A size of 16 matches the 16 bytes of "quarterly report".
                put("name", "report.txt"); put("size", 16)
            }, null)
        }
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            await { textView(chat.requireView(), "report.txt") != null }
            // The icon is looked up afresh on every call rather than cached, so each tap goes to
            // the row that currently shows report.txt.
            fun icon(): View {
                var row: View = textView(chat.requireView(), "report.txt")!!
                // Climbs from the name's TextView until its parent is the RecyclerView, so that
                // row is the list item itself.
                while (row.parent !is RecyclerView) row = row.parent as View
                return row.findViewById(R.id.file_type_icon)
            }
            // the first tap downloads the file, a tap on the downloaded file opens it
            var opened: Intent? = null
            await {
                // nextStartedActivity consumes the recorded start, so it is kept in opened and
                // taps stop once an intent has appeared.
                if (opened == null) {
                    icon().performClick()
                    opened = shadowOf(main).nextStartedActivity
                }
                opened != null
            }
            assertEquals(Intent.ACTION_VIEW, opened!!.action)
            assertEquals("com.pelmebex.talker.provider", opened!!.data!!.authority)
            // Reading through the app's content resolver shows that the provider URI serves the
            // downloaded bytes, not only that an intent was built.
            val text = RuntimeEnvironment.getApplication().contentResolver.openInputStream(opened!!.data!!)!!.use { it.readBytes().decodeToString() }
            assertEquals("quarterly report", text)
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
