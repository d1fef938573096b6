package com.pelmebex.talker.main.details.contact

import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.pelmebex.talker.R
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.SipPeer
import com.pelmebex.talker.main.details.chat.ChatFragment
import ellevio.mango.await
import ellevio.mango.openWebchatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.ChatStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.addWebchat
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** A web chat's toolbar opens its visitor's view, whose call button calls the number the visitor left and whose SMS button opens the service chat's SMS draft. */
@RunWith(RobolectricTestRunner::class)
class WebchatContactViewTest {
    @Test
    fun theVisitorIsCalledAndTextedFromTheView() {
        val backend = stubserver.BackendServer().seed()
        // The feature and the web chat are added before start(), so they are already present when
        // the app first reaches the back-end.
        backend.state.globalFeatures += "webchats"
        // "+79990000007" is the number that later has to appear in the INVITE and in the SMS
        // draft.
        val web = backend.state.addWebchat("visitor-1@webchat.messenger.example", "Site visitor", "Please call me back", "+79990000007")
        backend.start()
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            peer.start()
            val chat = openWebchatScreen(main, web.id)
            // The test waits for the chat's anonymousInfo before tapping the toolbar, so the
            // visitor's data is loaded by then.
            await { chat.chat.anonymousInfo != null }
            main.detailsToolbar.performClick()
            // The intent is read without await, so the toolbar tap must start the activity at
            // once; a null here fails on the next line.
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(DetailsDialogActivity::class.java.name, opened.component?.className)
            val view = Robolectric.buildActivity(DetailsDialogActivity::class.java, opened).setup().visible().get()
            // Both the visitor's name and an enabled call button are awaited before the call
            // button is clicked.
            await { textView(view.window.decorView, "Site visitor") != null && view.findViewById<View>(R.id.call)?.isEnabled == true }

            view.findViewById<View>(R.id.call).performClick()
            // pump() advances the peer on each poll until a CallActivity shows among the peer's
            // recorded activities.
            await { peer.pump(); peer.activities.any { it.component?.className == CallActivity::class.java.name } }
            val invite = peer.receive()
            assertTrue(invite, invite.startsWith("INVITE sip:") && "79990000007" in invite)
            peer.send("BYE")
            // The BYE must clear ActiveCallStorage before the SMS step begins.
            await { peer.pump(); Injekt.get<ActiveCallStorage>().current == null }

            view.findViewById<View>(R.id.sms).performClick()
            await {
                // Only the details activity's queue is checked. Any intent found there is handed
                // to the main activity as a new intent.
                shadowOf(view).nextStartedActivity?.let { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, it) }
                main.supportFragmentManager.executePendingTransactions()
                (main.supportFragmentManager.findFragmentById(R.id.details_content) as? ChatFragment)?.arguments?.getString("arg1") == "mango@telecom.service"
            }
            // The draft holds the visitor's number without its leading plus.
            assertEquals("79990000007", Injekt.get<ChatStorage>()["mango@telecom.service"]?.draft?.payload?.phone)
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
