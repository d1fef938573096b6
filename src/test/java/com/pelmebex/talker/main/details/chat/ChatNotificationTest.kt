/*
 * Checks the notification raised for a message pushed while Bob's chat is not open. Bob's message
 * is sent through the stubserver HTTP API, and its push payload is then handed straight to
 * FirebasePushService. The test finds the posted notification that carries actions and checks its
 * text. It fires the mark-read action and waits for Alice's read marker to reach Bob's message. It
 * then fills in the reply action's remote input and waits for Alice's answer at the back end. Both
 * actions reach the app as broadcasts of the intents their PendingIntents wrap.
 */
package com.pelmebex.talker.main.details.chat

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.push.FirebasePushService
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.messagePush
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Bob writes while Alice's chat with him is not open: the push of his message raises a message
 * notification, whose reply action sends her answer and whose mark-read action marks his message
 * read at the back-end stand-in (both through NotificationBroadcastReceiver).
 */
@RunWith(RobolectricTestRunner::class)
class ChatNotificationTest {
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"

    @Test
    fun pushedMessageNotificationReplyAndMarkRead() {
        // the system starts the app's manifest providers (WorkManager's among them); Robolectric leaves that to the test
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            await { Injekt.get<ChatStorage>()[bobId] != null }
            // Registering with Bob's basic credentials returns JSON whose "hash" field the regex
            // extracts for the send call below; the !! fails the test if no hash comes back.
            val hash = (URL(backend.apiBase + "/register").openConnection() as HttpURLConnection).run {
                setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:bob-pass".toByteArray()))
                Regex("\"hash\":\"([^\"]+)\"").find(inputStream.readBytes().decodeToString())!!.groupValues[1]
            }
            // account names Alice as the recipient; the URL-encoded body decodes to "Are you
            // coming?", which the notification text must show.
            URL(backend.apiBase + "/message/send?account=$alice&body=Are+you+coming%3F&hash=$hash").readBytes()
            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            // Taken right after the send, so this is Bob's new message, whose sid the read marker
            // must reach.
            val bobs = private.messages.last()

            // the push arrives as the push service delivers it
            Robolectric.buildService(FirebasePushService::class.java).create().get()
                .onMessageReceived(RemoteMessage(mapOf("message" to backend.messagePush(alice, bobId)), from = "push-sender"))
            val manager = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            await { manager.allNotifications.any { it.actions?.isNotEmpty() == true } }
            val notification = manager.allNotifications.first { it.actions?.isNotEmpty() == true }
            // A messaging-style notification keeps its lines as bundles under "android.messages",
            // so the last one's text is read; otherwise the plain text extra is used.
            assertEquals("Are you coming?", notification.extras.getCharSequenceArray("android.messages")?.lastOrNull()
                ?.let { (it as Bundle).getCharSequence("text").toString() } ?: notification.extras.getCharSequence("android.text").toString())

            // The mark-read action is the one without remote inputs, and the reply action is the
            // one with them.
            val markRead = notification.actions.first { it.remoteInputs == null }
            main.sendBroadcast(shadowOf(markRead.actionIntent).savedIntent)
            // A missing read entry counts as 0, so the wait lasts until Alice's read position
            // covers Bob's sid.
            await { (private.read[alice] ?: 0L) >= bobs.sid }

            val reply = notification.actions.first { it.remoteInputs != null }
            // A copy is filled in so the saved intent held by the PendingIntent is left unchanged.
            val replyIntent = Intent(shadowOf(reply.actionIntent).savedIntent)
            // The answer is attached as the remote input's result, as the system does when the
            // user types a direct reply.
            RemoteInput.addResultsToIntent(reply.remoteInputs, replyIntent, Bundle().apply { putCharSequence("DIRECT_REPLY_INTENT_RESULT", "On my way") })
            main.sendBroadcast(replyIntent)
            await { private.messages.any { it.sender == alice && it.payload.toString().contains("On my way") } }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
