/*
 * Adds a file message and a text message with link data from Bob to the team chat on the backend
 * state. It then opens the chat, its group profile and, from the profile's media row,
 * ChatMediaActivity. The files tab is checked first by the file's name, then the tab at index 1 by
 * the link's title. Every activity after the main one is built from the Intent that its
 * predecessor started, as Robolectric recorded it.
 */
package com.pelmebex.talker.main.details.chat.media

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.ChatFragment
import com.pelmebex.talker.main.details.chat.groups.GroupProfileActivity
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.time.Duration

/**
 * The team chat's profile opens ChatMediaActivity from its media row; its files tab lists the
 * file Bob sent to the group, and its links tab the link of his text, from the back-end stand-in's history.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    private val teamId = "team@conference.messenger.example"

    @Test
    fun filesAndLinksOfTheChat() {
        val backend = stubserver.BackendServer().seed().start()
        val team = backend.state.chats.first { it.id == teamId }
        // Bob is picked from the seeded accounts by the prefix of his id.
        val bob = backend.state.accounts.first { it.id.startsWith("502@") }
        // Both messages are added before openMainScreen, so they are already part of the history
        // the app fetches.
        backend.state.addMessage(team, bob, "file", buildJsonObject {
            put("url", buildJsonObject { put("path", "/files/report.pdf") })
            put("name", "report.pdf"); put("size", 2048)
        }, null)
        backend.state.addMessage(team, bob, "text", buildJsonObject {
            // The links tab is asserted on this object's title, Q3 plan, not on the URL inside the
            // body.
            put("body", "Plan: https://plans.example/q3"); put("link", buildJsonObject { put("uri", "https://plans.example/q3"); put("title", "Q3 plan") })
        }, null)
        val (standIn, main) = openMainScreen(backend)
        try {
            await { Injekt.get<ChatStorage>()[teamId] != null }
            main.openChat(teamId, null)
            await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view != null } }
            main.detailsToolbar.performClick()
            val profile = Robolectric.buildActivity(GroupProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val media = profile.getString(R.string.chat_media)
            await { textView(profile.window.decorView, media) != null }
            var row: View = textView(profile.window.decorView, media)!!
            // Climbs from the label to the row inside the RecyclerView, because the row, not the
            // label, takes the click.
            while (row.parent !is RecyclerView) row = row.parent as View
            // Advancing the main looper 300 ms first gets past the lists' guard against double
            // taps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            row.performClick()

            val screen = Robolectric.buildActivity(ChatMediaActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
            await { textView(screen.window.decorView, "report.pdf") != null }
            // Tab index 1 is the links tab, and clicking its view selects it as a user's tap
            // would.
            screen.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.view.performClick()
            await { textView(screen.window.decorView, "Q3 plan") != null }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
