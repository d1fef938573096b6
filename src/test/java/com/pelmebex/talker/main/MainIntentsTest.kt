package com.pelmebex.talker.main

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.test.platform.app.InstrumentationRegistry
import com.pelmebex.talker.LaunchActivity
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.main.details.call.SipPeer
import com.pelmebex.talker.main.details.chat.ChatFragment
import com.pelmebex.talker.main.details.videocalls.UseLinkDialog
import com.pelmebex.talker.main.master.calls.CallListFragment
import com.pelmebex.talker.main.master.conferences.ConferencesFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ChatStorage
import ellevio.messenger.MsgKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.BackendServer
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Intents from elsewhere (notifications, links, other apps) reaching the signed-in main screen:
 * each lands on its page, with its chat or dialog open; a call link places the call.
 */
@RunWith(RobolectricTestRunner::class)
class MainIntentsTest {
    @Test
    fun intentsLandOnTheirPages() {
        val backend = BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            val app = RuntimeEnvironment.getApplication()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content)
            fun details() = main.supportFragmentManager.findFragmentById(R.id.details_content)
            fun chatOf(f: Fragment?) = (f as? ChatFragment)?.arguments?.getString("arg1")
            // what the app started goes to the main screen, as Android hands it to the singleTop activity
            fun deliver() {
                val next = shadowOf(app).nextStartedActivity ?: shadowOf(main).nextStartedActivity
                assertEquals(MainActivity::class.java.name, next.component?.className)
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, next)
                await { main.supportFragmentManager.executePendingTransactions(); true }
            }
            val chats: ChatStorage = Injekt.get()
            await { chats.get("team@conference.messenger.example") != null }

            // a message notification's chat opens over the shown page
            MainActivity.openChat(main, "team@conference.messenger.example")
            deliver()
            await { chatOf(details()) == "team@conference.messenger.example" }

            // a missed-call notification's history: the calls page on its records tab
            main.startActivity(MainActivity.openCallHistoryIntent(main, null))
            deliver()
            await { (page() as? CallListFragment)?.selectedTabIndex == 2 }

            // a video-call link: the conferences page asks how to join
            MainActivity.startConference(main, "https://meet.example/meetings/k1")
            deliver()
            await { page() is ConferencesFragment && main.supportFragmentManager.findFragmentByTag(UseLinkDialog::class.java.name) != null }

            // a number's chat, and an SMS draft to a number
            MainActivity.openExternalChat(main, "+79990000009")
            deliver()
            await { chatOf(details())?.contains("79990000009") == true }
            MainActivity.openChatWithDraft(main, "502@users.messenger.example", MsgKind.SMS, "Call me", "+79990000002")
            deliver()
            await { chatOf(details()) == "502@users.messenger.example" }
            assertEquals("Call me", chats.get("502@users.messenger.example")?.draft?.payload?.body)
            // an SMS to a number without a chat of its own goes through the service chat
            MainActivity.openChatWithDraft(main, null, MsgKind.SMS, "", "+79990000009")
            deliver()
            await { chatOf(details()) == "mango@telecom.service" }
            assertEquals("+79990000009", chats.get("mango@telecom.service")?.draft?.payload?.phone)

            // a call link, and another app's DIAL and CALL of one: the call is placed over SIP
            peer.start()
            for ((i, action) in listOf(Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_CALL).withIndex()) {
                val launch = Robolectric.buildActivity(LaunchActivity::class.java,
                    Intent(action, Uri.parse("mtalker://call?callto=20$i"))).setup().get()
                assertTrue(launch.isFinishing)
                await { peer.pump(); peer.activities.any { it.component?.className == CallActivity::class.java.name } }
                peer.activities.clear()
                assertTrue(peer.receive().startsWith("INVITE sip:20$i@"))
            }
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
