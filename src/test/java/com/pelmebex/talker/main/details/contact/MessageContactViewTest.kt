package com.pelmebex.talker.main.details.contact

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.pelmebex.talker.R
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.SipPeer
import com.pelmebex.talker.main.details.chat.ChatFragment
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.ChatStorage
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A contact Bob sent in his chat opens its view on a tap; its call button calls the number over SIP and its SMS button opens the service chat's SMS draft. */
@RunWith(RobolectricTestRunner::class)
class MessageContactViewTest {
    /**
     * Bob's account id selects both his private chat and the account that sends the contact
     * message.
     */
    private val bobId = "502@users.messenger.example"

    @Test
    fun aSentContactIsCalledAndTextedFromItsView() {
        val backend = stubserver.BackendServer().seed().start()
        val state = backend.state
        // The back-end state is changed inside locked, before the app opens, so the chat history
        // already holds the message when it loads.
        state.locked {
            val private = state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            // The message has kind "contact" and a JSON payload with a first name, a last name and
            // one mobile phone; the test finds and taps it by the first name "Frank".
            state.addMessage(private, state.account(bobId)!!, "contact", buildJsonObject {
                put("firstName", "Frank"); put("lastName", "Sokolov")
                put("phones", buildJsonArray { add(buildJsonObject { put("type", "mobile"); put("phone", "+79990000006") }) })
            }, null)
        }
        // The app opens only after seeding, so the seeded message is present.
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            peer.start()
            val app = RuntimeEnvironment.getApplication()
            val chat = openChatScreen(main, bobId)
            await { textView(chat.requireView(), "Frank") != null }
            var opened: android.content.Intent? = null
            // the row's tap (the message's drag item)
            generateSequence(textView(chat.requireView(), "Frank") as View) { it.parent as? View }.first { it.parent is RecyclerView }
                .findViewById<View>(R.id.drag_item).performClick()
            // opened keeps the first intent the main activity starts after the tap.
            await { opened = opened ?: shadowOf(main).nextStartedActivity; opened != null }
            assertEquals(DetailsDialogActivity::class.java.name, opened!!.component?.className)
            // visible() attaches the activity's window, so the decor-view text lookup below can
            // find the name.
            val view = Robolectric.buildActivity(DetailsDialogActivity::class.java, opened).setup().visible().get()
            // Both the full name and an enabled call button are awaited, because the click on the
            // next step needs the button enabled.
            await { textView(view.window.decorView, "Frank Sokolov") != null && view.findViewById<View>(R.id.call)?.isEnabled == true }

            view.findViewById<View>(R.id.call).performClick()
            // pump() handles the peer's pending traffic on each poll. The call counts as started
            // once the peer's recorded activities include CallActivity.
            await { peer.pump(); peer.activities.any { it.component?.className == CallActivity::class.java.name } }
            val invite = peer.receive()
            // The number's digits must appear in the INVITE; "+79990000006" is matched as
            // "79990000006".
            assertTrue(invite, invite.startsWith("INVITE sip:") && "79990000006" in invite)
            peer.send("BYE")
            // After the BYE, the test waits until ActiveCallStorage has no current call before
            // moving on to SMS.
            await { peer.pump(); Injekt.get<ActiveCallStorage>().current == null }

            // the SMS draft opens on the main screen, as Android hands it to the singleTop activity
            view.findViewById<View>(R.id.sms).performClick()
            // Each poll forwards any intent that the details activity or the application started
            // to the main activity as a new intent, flushes fragment transactions, and ends once
            // details_content shows the service chat.
            await {
                (shadowOf(view).nextStartedActivity ?: shadowOf(app).nextStartedActivity)?.let {
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, it)
                }
                main.supportFragmentManager.executePendingTransactions()
                (main.supportFragmentManager.findFragmentById(R.id.details_content) as? ChatFragment)?.arguments?.getString("arg1") == "mango@telecom.service"
            }
            // The service chat's draft carries the contact's number without its leading plus:
            // "+79990000006" is stored as "79990000006".
            assertEquals("79990000006", Injekt.get<ChatStorage>()["mango@telecom.service"]?.draft?.payload?.phone)
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
