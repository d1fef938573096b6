package com.pelmebex.talker.pick

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Another app shares a text with a file: the system finds the app's share target by its manifest
 * filter, the user picks Bob's chat and confirms, and the text and the uploaded file reach the
 * chat at the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ShareIntoChatTest {
    @Test
    fun aSharedTextAndFileReachTheChosenChat() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // a file of another app (outside this app's data directory)
            val file = File.createTempFile("minutes", ".txt").apply { writeText("Minutes of the meeting"); deleteOnExit() }
            // The share carries both a text extra and a stream extra, so one share must yield two
            // messages.
            val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Shared from the browser").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            // queryIntentActivities returns every activity whose filter matches; comparing against
            // a one-item list means no other activity answers this share.
            val targets = main.packageManager.queryIntentActivities(share, 0).map { it.activityInfo.name }
            assertEquals(listOf(ForwardingActivity::class.java.name), targets)

            // setClassName makes the implicit share explicit for the resolved activity, as the
            // system would deliver it.
            val activity = Robolectric.buildActivity(ForwardingActivity::class.java, share.setClassName(main, targets.single())).setup().get()
            // it opens as the share screen, on the chat tab
            assertEquals(true, activity.supportFragmentManager.findFragmentByTag(ForwardingActivity.TAG_FRAGMENT) is ForwardingFragment)
            val list = activity.findViewById<RecyclerView>(R.id.chat_list)
            await { (0 until list.childCount).any { textView(list.getChildAt(it), "Bob Ivanov") != null } }
            (0 until list.childCount).map { list.getChildAt(it) }.first { textView(it, "Bob Ivanov") != null }.performClick()
            // Idling lets the confirmation dialog appear after the row tap.
            shadowOf(Looper.getMainLooper()).idle()
            val confirm = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(textView(confirm.window!!.decorView, activity.getString(R.string.sharing_confirm, "Bob Ivanov")) != null)
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)

            // Bob's private chat is found by membership and type, not by id.
            val private = backend.state.chats.first { it.members.contains("502@users.messenger.example") && it.type == stubserver.BackendState.PRIVATE }
            await { private.messages.any { it.type == "file" } }
            assertTrue(private.messages.any { it.payload.toString() == """{"body":"Shared from the browser"}""" })
            // The id is everything after "/files/download/" up to the next quote in the payload's
            // JSON text; a payload holding "/files/download/abc\"" gives abc.
            val fileId = private.messages.first { it.type == "file" }.payload.toString().substringAfter("/files/download/").substringBefore('"')
            // The stored bytes are read back as UTF-8 and must equal what the temp file held.
            assertEquals("Minutes of the meeting", backend.state.files[fileId]!!.decodeToString())
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
