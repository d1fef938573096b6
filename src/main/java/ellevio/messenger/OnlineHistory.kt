/*
 * Contract for a chat message history: adding outgoing and poll messages, updating, removing,
 * changing flags and reactions, and recording send outcomes.
 */
package ellevio.messenger

interface OnlineHistory {
    fun addOutgoingMessage(message: Message)
    fun addOutgoingMessages(messages: List<Message>)
    fun addPollMessage(message: Message)

    fun update(message: Message, lastMyRead: Long)

    /**
     * A message is addressed by chat id plus a nullable sid and a nullable localId.
     */
    fun updateMessageFlag(chatId: String, sid: Long?, localId: String?, flagsToClear: Int, flagsToSet: Int)
    fun remove(chatId: String, sid: Long?, localId: String?)
    /**
     * Takes the localId of a sent message together with its assigned sid and stime.
     */
    fun markMessageSent(chatId: String, localId: String, sid: Long, stime: Long)
    fun markMessageFailed(chatId: String, localId: String, failed: Boolean = true)
    fun setReaction(chatId: String, sid: Long, reaction: String, isMyReaction: Boolean)
    fun removeAll(chatId: String, kindFilter: MsgKind?, fromSid: Long, toSid: Long, lastMyRead: Long)
    fun removeAll(chatId: String)
    fun resetAndClear()
}
