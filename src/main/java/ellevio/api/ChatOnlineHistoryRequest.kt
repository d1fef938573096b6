/*
 * Callback that receives a chat's latest local messages and asks the server for that chat's
 * history from a computed starting sid. Of its three arguments, only the message list is read.
 */
package ellevio.api

import ellevio.messenger.Chat
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message
import ellevio.utils.generateUniqueInt

internal class ChatOnlineHistoryRequest(
    private val lastMessageSid: Long?,
    private val messenger: MessengerImpl,
    private val chat: Chat
) : (Long, Int, List<Message>) -> Unit {

    override fun invoke(sid: Long, index: Int, list: List<Message>) {
        val lastMessageInChat = list.singleOrNull()
        // The sid of the only message wins, then lastMessageSid, then 0. A list with two or more
        // messages also falls back, because singleOrNull returns null.
        val lastRepliedSid = lastMessageInChat?.sid ?: lastMessageSid ?: 0L

        // Берём меньший из двух sid.
        val startSid = if (lastMessageSid != null && lastRepliedSid > lastMessageSid) {
            // For example, a list sid of 15 and a lastMessageSid of 10 start the request at 10.
            lastMessageSid
        } else {
            lastRepliedSid
        }

        // Every request gets a fresh index from generateUniqueInt.
        val idx = generateUniqueInt()
        messenger.serverHistory.requestChatHistory(HistoryStore.CHAT, chat.chatId, startSid, idx)
    }
}
