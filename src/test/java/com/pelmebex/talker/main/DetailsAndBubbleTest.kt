package com.pelmebex.talker.main

import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import org.junit.Assert.assertFalse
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
 * The screens the app opens on their own: a colleague's card (DetailsDialogActivity, as a chat
 * member's row opens it) and a message notification's bubble (BubbleChatActivity).
 */
@RunWith(RobolectricTestRunner::class)
class DetailsAndBubbleTest {
    @Test
    fun contactCardAndBubbleChat() {
        val backend = BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // a member's card: bob's name in the details pane
            DetailsDialogActivity.show(main, DialogItem.ROSTER_CONTACT, RosterContactViewFragment.newBundle("502@users.messenger.example", null))
            val details = Robolectric.buildActivity(DetailsDialogActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            assertFalse(details.isFinishing)
            await { texts(details.window.decorView).any { "Bob Ivanov" in it } }
            details.finish()

            // the team chat's bubble shows the chat's history
            await { Injekt.get<ChatStorage>().get("team@conference.messenger.example") != null }
            val intent = BubbleChatActivity.openChatIntent(RuntimeEnvironment.getApplication(), "team@conference.messenger.example", ChatType.GROUP_CHAT)
            val bubble = Robolectric.buildActivity(BubbleChatActivity::class.java, intent).setup().get()
            assertFalse(bubble.isFinishing)
            await { texts(bubble.window.decorView).any { "Thanks!" in it } }
        } finally {
            standIn.stop()
        }
    }
}
