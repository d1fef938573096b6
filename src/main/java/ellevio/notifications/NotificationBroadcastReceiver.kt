package ellevio.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.pelmebex.talker.App
import ellevio.mango.vkcalls.VideoCalls
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.Session
import ellevio.messenger.TextMessage
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Handles notification button and dismiss actions by their action string. A null or unknown action
 * is only logged.
 */
class NotificationBroadcastReceiver : BroadcastReceiver() {

    private val TAG = NotificationBroadcastReceiver::class.java.simpleName
    private val chatting: Chatting get() = Injekt.get()
    private val session: Session get() = Injekt.get()
    private val videoCalls: VideoCalls get() = Injekt.get()

    companion object {
        val immutableFlag = PendingIntent.FLAG_IMMUTABLE
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "com.pelmebex.talker.MARK_READ" -> {
                val chatId = intent.getStringExtra("chatId") ?: ""
                Log.i(TAG, intent.action + " " + chatId)

                // A missing chatType falls back to PRIVATE_CHAT. Only WEB_CHAT changes the flag
                // passed to chatting.
                val chatType = ChatType.byOrdinal(intent.getIntExtra("chatType", ChatType.PRIVATE_CHAT.value))
                val sid = intent.getLongExtra("sid", 0)
                // A zero sid is treated as missing, because zero is the default from getLongExtra.
                // Nothing is then marked read or cancelled.
                if (sid != 0L) {
                    chatting.markRead(chatId, sid, chatType == ChatType.WEB_CHAT)
                    notificationCenter.chatNotificationsList.cancelChatNotification(chatId)
                    session.enforceSessionlessQueuedActions()
                }
            }
            "com.pelmebex.talker.DIRECT_REPLY" -> {
                val chatId = intent.getStringExtra("chatId") ?: ""
                Log.i(TAG, intent.action + " " + chatId)

                val chatType = ChatType.byOrdinal(intent.getIntExtra("chatType", ChatType.PRIVATE_CHAT.value))

                val answer = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence("DIRECT_REPLY_INTENT_RESULT")
                    ?.toString()?.takeIfNotEmpty()

                // An absent or empty reply becomes null through takeIfNotEmpty, so nothing is
                // sent. A null context also skips sending.
                if (context != null && answer != null) {
                    val payload = TextMessage.Payload(answer, null, null)
                    chatting.sendText(chatId, payload, chatType == ChatType.WEB_CHAT, null)
                    notificationCenter.chatNotificationsList.addChatOutgoingMessage(context, chatId, answer)

                    val sid = intent.getLongExtra("sid", 0)
                    if (sid != 0L) {
                        // The read mark is posted 500 ms later on the UI handler, so it runs after
                        // sendText has already been called for this reply. A zero sid skips it.
                        uiHandler.postDelayed({
                            chatting.markRead(chatId, sid, chatType == ChatType.WEB_CHAT)
                        }, 500)
                    }
                    session.enforceSessionlessQueuedActions()
                }
            }
            "com.pelmebex.talker.ACTION_CANCEL_NOTIFICATION" -> {
                val chatId = intent.getStringExtra("chatId") ?: ""
                Log.i(TAG, intent.action + " " + chatId)
                notificationCenter.chatNotificationsList.cancelChatNotification(chatId)
            }
            "com.pelmebex.talker.ACTION_CANCEL_CALL_NOTIFICATION" -> {
                // Call notifications carry their id under "id", not "chatId". Cancelling uses
                // App.instance rather than the received context.
                val chatId = intent.getStringExtra("id") ?: ""
                Log.i(TAG, intent.action + " " + chatId)
                notificationCenter.callNotificationsList.cancelCallNotification(App.instance, chatId)
            }
            "com.pelmebex.talker.ACTION_CANCEL_REMIND_NOTIFICATION" -> {
                val number = intent.getStringExtra("number") ?: ""
                Log.iP(TAG, intent.action + " " + number)
                notificationCenter.remindMeNotifications.cancel(number)
            }
            "com.pelmebex.talker.ACTION_DISMISS_VKS_NOTIFICATION" -> {
                val key =  intent.getStringExtra("key") ?: ""
                val sessionId =  intent.getStringExtra("sessionId")
                Log.iP(TAG, intent.action + " " + key + ", " + sessionId)
                // An empty key means no call id was sent, so the dismiss is ignored. sessionId may
                // be null.
                if(key.isNotEmpty()){
                    val id = VksCallId(key, sessionId)
                    videoCalls.handleDismiss(Clock.utc(), id)
                }
            }
            "com.pelmebex.talker.ACTION_DECLINE_VKS_INVITE" -> {
                val key =  intent.getStringExtra("key") ?: ""
                val sessionId =  intent.getStringExtra("sessionId")
                Log.iP(TAG, intent.action + " " + key + ", " + sessionId)
                if(key.isNotEmpty()){
                    val id = VksCallId(key, sessionId)
                    videoCalls.decline(Clock.utc(), id)
                }
            }
            else -> Log.i(TAG, "Unknown action : " + intent?.action)
        }
    }

}
