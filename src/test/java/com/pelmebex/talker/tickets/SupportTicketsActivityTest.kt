package com.pelmebex.talker.tickets

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.tapRow
import ellevio.config
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.supportReply
import java.io.File
import java.time.Duration

/**
 * Support tickets as the settings' support row opens them (the seeded stand-in has them on): a new ticket through the wizard, a
 * comment with a file attached, and support's reply, shown and marked viewed at the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SupportTicketsActivityTest {
    @Test
    fun newTicketCommentWithAttachmentAndViewedReply() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // the seeded stand-in turns the tickets on (`use_bpm`): once its features have come, the support page shows their row
            await { config.serverToggles.useBpm }
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.navigation_support))
            // the page's title reads "Support" too: the row is looked for in the page
            tapRow(settings, settings.getString(R.string.support_tickets_mango_talker), settings.navigation.detailsFragment.requireView())
            val shown = generateSequence { shadowOf(settings).nextStartedActivity }.first { it.component?.className == SupportTicketsActivity::class.java.name }
            val activity = Robolectric.buildActivity(SupportTicketsActivity::class.java, shown).setup().get()
            activity.findViewById<View>(R.id.createNew).performClick()
            // the wizard: a group, a category, then the message
            tapMessage(activity, 0)
            tapMessage(activity, 0)
            activity.findViewById<TextView>(R.id.text_input).text = "Calls drop after a minute"
            activity.findViewById<View>(R.id.send_button).performClick()
            val alice = backend.state.accounts.first { it.login == "alice" }
            await { alice.tickets.isNotEmpty() }
            val ticket = alice.tickets.first()
            assertEquals("Calls drop after a minute", (ticket["message"] as JsonPrimitive).content)
            // the list from the stand-in shows it by number
            await { (ticket["number"] as JsonPrimitive).content in texts(activity.findViewById(R.id.list)) }

            // a comment with a file, through the attachment sheet's file button
            await { activity.findViewById<View>(R.id.select_attach_button).visibility == View.VISIBLE }
            activity.findViewById<View>(R.id.select_attach_button).performClick()
            await { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.button_file) != null }
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_file).performClick()
            val file = File(activity.cacheDir, "log.txt").apply { writeText("trace") }
            var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            await {
                request = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_OPEN_DOCUMENT } ?: request
                request != null
            }
            activity.activityResultRegistry.dispatchResult(request!!.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            fun comments() = (ticket["comments"] as? JsonArray).orEmpty().map { it as JsonObject }
            await { comments().isNotEmpty() }
            val attachment = (comments().first()["attachments"] as JsonArray).single() as JsonObject
            assertEquals("log.txt", (attachment["filename"] as JsonPrimitive).content)
            assertEquals("trace", backend.state.files[(attachment["fileId"] as JsonPrimitive).content]!!.decodeToString())

            // support answers: the reply's row shows in the open ticket, which is marked viewed at the stand-in
            // messages sort by whole seconds, ties by id: a reply in the ticket's own second would sort above its intro
            Thread.sleep(1000)
            backend.supportReply("alice", (ticket["ticketId"] as JsonPrimitive).content, "Try another codec")
            await { "Try another codec" in texts(activity.findViewById(R.id.listView)) }
            await { (ticket["viewed"] as JsonPrimitive).content == "true" }
        } finally {
            standIn.stop()
            backend.stop()
        }
    }

    /** Taps the wizard's [index]th answer (an action bubble) once it shows. */
    private fun tapMessage(activity: Activity, index: Int) {
        fun actions() = (activity.findViewById<RecyclerView>(R.id.listView)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) } } ?: emptyList()).filter { it.findViewById<View>(R.id.message) != null }
        await { actions().size > index }
        actions()[index].performClick()
        // the wizard moves on after its 100 ms answer delay; taps on one view count once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
    }
}
