/*
 * Sends five message pushes through FirebasePushService.onMessageReceived and checks that only one
 * becomes a notification. First the test starts InitializationProvider, authorizes account me,
 * grants chat access and records me as the push token account. It then stores two chats, one with
 * a read mark and one muted. The finally block deauthorizes afterwards, so the authorization is
 * cleared even when an assertion fails.
 */
package ellevio.push

import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.startup.InitializationProvider
import com.google.firebase.messaging.RemoteMessage
import ellevio.messenger.AuthStorage
import ellevio.messenger.Chat
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.MuteOptions
import ellevio.messenger.Profile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The rules that keep a message push silent: addressed to another account, sent by me, already
 * read, or in a muted chat; only the push that passes them all is notified.
 */
@RunWith(RobolectricTestRunner::class)
class PushServiceRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val me = "501@users.messenger.example"

    /**
     * Builds a private, active chat with the given id, the last sid read by me and the given mute
     * options; every other field is fixed.
     */
    private fun chat(id: String, lastMyRead: Long, mutes: MuteOptions) = Chat(id, ChatType.PRIVATE_CHAT, "", "", "", "", null,
        ChatPresence.ACTIVE, id, 0, null, false, true, 0, 0, lastMyRead, null, null, null, mutes, null, null, null)

    /**
     * Each push creates a fresh service and hands it a RemoteMessage whose "message" entry is
     * JSON. The JSON carries action msg, the addressee and a text message with the given sid in
     * the chat chatId. The sender is me when outgoing and the chat otherwise.
     */
    private fun push(to: String, chatId: String, sid: Long, outgoing: Boolean = false) =
        Robolectric.buildService(FirebasePushService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf("message" to
            """{"action":"msg","to":"$to","pushEventId":null,"nick":"Bob","my":false,"badge":1,"badgeWebChat":0,"channelType":null,
            "message":{"type":"text","sid":$sid,"stime":1700000000000,"account":"$chatId","sender":"${if (outgoing) me else chatId}",
            "outgoing":$outgoing,"payload":{"body":"text $sid"}}}"""), from = "1234", sentTime = 1_700_000_000_000))

    @Test
    fun messagePushesAreSilentForAnotherAccountMyOwnReadOrMutedChats() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Injekt.get<AuthStorage>().updateEllevioAuthorization(me, "hash")
        try {
            Injekt.get<Profile>().permissions = Injekt.get<Profile>().permissions.copy(chatAccess = true)
            PushTokenInfo(app).tokenAccount = me
            val chats = Injekt.get<ChatStorage>()
            // bob@x has read up to sid 50. carol@x mutes messages but not mentions or replies.
            chats.addOrSet(chat("bob@x", lastMyRead = 50, mutes = MuteOptions.NO_MUTES), null)
            chats.addOrSet(chat("carol@x", lastMyRead = 0, mutes = MuteOptions(muteMessages = true, muteMentions = false, muteReplies = false)), null)

            // Worked cases: 100 goes to another account, 101 is my own outgoing message, and 40 is
            // below bob's read mark of 50. 102 lands in the muted carol@x, so only 103 passes
            // every rule.
            push("someone@else", "bob@x", 100)
            push(me, "bob@x", 101, outgoing = true)
            push(me, "bob@x", 40)
            push(me, "carol@x", 102)
            push(me, "bob@x", 103)

            // Collects the MessagingStyle message texts of all posted notifications. A
            // notification without that style adds nothing.
            fun texts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.flatMap { n ->
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages.orEmpty().map { it.text.toString() }
            }
            // Drains the main looper and sleeps 50 ms between checks, for up to 10 seconds, until
            // text 103 shows.
            val until = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < until && "text 103" !in texts()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // An exact one-item list shows that no other push produced a message.
            assertEquals(listOf("text 103"), texts())
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
        }
    }
}
