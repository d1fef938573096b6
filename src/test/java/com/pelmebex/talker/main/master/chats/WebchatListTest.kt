/*
 * Turns on the "webchats" feature and adds a visitor's chat to the backend state before start,
 * then opens the fifth bottom tab and waits for WebchatListFragment to show the visitor's message.
 * It then opens the same chat through openWebchatScreen by the record's id and works with the
 * returned details fragment. Takeover reveals the text input, and the sent answer is confirmed by
 * polling the chat record's messages at the backend.
 */
package com.pelmebex.talker.main.master.chats

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import ellevio.mango.await
import ellevio.mango.openWebchatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.BackendServer
import stubserver.addWebchat

/**
 * The web chats page with a site visitor's chat from the stand-in in its inbox, and the chat
 * opened as a web-chat notification opens it (`MainActivity.openWebchatIntent`); taken over with
 * its button, it shows the input, and alice's answer reaches the visitor's chat at the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class WebchatListTest {
    @Test
    fun inboxListsTheVisitorsChatAndItsIntentOpensIt() {
        val backend = BackendServer().seed()
        backend.state.globalFeatures += "webchats"
        // The returned record supplies the id for openWebchatScreen and the messages list checked
        // at the end.
        val web = backend.state.addWebchat("visitor-1@webchat.messenger.example", "Site visitor", "Hello, do you ship abroad?")
        backend.start()
        val (standIn, main) = openMainScreen(backend)
        try {
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(4).findViewById<View>(R.id.icon).performClick()
            fun page() = main.supportFragmentManager.findFragmentById(R.id.main_content) as? WebchatListFragment
            // The chat is matched by a substring of the visitor's first message.
            await { page()?.isResumed == true && texts(page()!!.requireView()).any { "ship abroad" in it } }

            val details = openWebchatScreen(main, web.id)
            await { texts(details.requireView()).any { "ship abroad" in it } }

            val takeover = details.requireView().findViewById<TextView>(R.id.webchatTakeover)
            // Waiting for a non-zero width ensures the button is laid out before its label is read
            // and it is clicked.
            await { takeover.isShown && takeover.width > 0 }
            assertEquals(main.getString(R.string.webchat_takeover), takeover.text.toString())
            takeover.performClick()
            // The input is expected only after the takeover click, so the test waits for it before
            // typing.
            await { details.requireView().findViewById<View>(R.id.text_input)?.isShown == true }
            details.requireView().findViewById<EditText>(R.id.text_input).setText("Yes, we do.")
            details.requireView().findViewById<View>(R.id.send_button).performClick()
            // Delivery is asynchronous, so this polls the chat's messages at the backend for one
            // with the expected sender whose payload contains the answer.
            await { web.messages.any { it.sender == "501@users.messenger.example" && "Yes, we do." in it.payload.toString() } }
        } finally {
            standIn.stop()
        }
    }
}
