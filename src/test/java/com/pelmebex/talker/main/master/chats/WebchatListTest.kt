package com.pelmebex.talker.main.master.chats

import android.view.View
import android.view.ViewGroup
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import ellevio.mango.await
import ellevio.mango.openWebchatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.BackendServer
import stubserver.addWebchat

/**
 * The web chats page with a site visitor's chat from the stand-in in its inbox, and the chat
 * opened as a web-chat notification opens it (`MainActivity.openWebchatIntent`).
 */
@RunWith(RobolectricTestRunner::class)
class WebchatListTest {
    @Test
    fun inboxListsTheVisitorsChatAndItsIntentOpensIt() {
        val backend = BackendServer().seed()
        backend.state.globalFeatures += "webchats"
        val web = backend.state.addWebchat("visitor-1@webchat.messenger.example", "Site visitor", "Hello, do you ship abroad?")
        backend.start()
        val (standIn, main) = openMainScreen(backend)
        try {
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(4).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content) as? WebchatListFragment
            await { page()?.isResumed == true && texts(page()!!.requireView()).any { "ship abroad" in it } }

            val details = openWebchatScreen(main, web.id)
            await { texts(details.requireView()).any { "ship abroad" in it } }
        } finally {
            standIn.stop()
        }
    }
}
