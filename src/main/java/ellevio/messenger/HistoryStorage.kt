/*
 * Defines a message-history store on top of OnlineHistory. Callers register Listener objects and
 * ask for messages through fetchLatest, fetchMessages or getOne. Fetch results are reported
 * through Listener callbacks, and getOne reports through its callback, rather than through return
 * values. SourceType records which kind of operation produced an added or loaded batch.
 */
package ellevio.messenger

interface HistoryStorage: OnlineHistory {
    enum class SourceType { SYNC, POLL, SEND, FETCH, FETCH_PARTIAL, }

    class UnreadInfo(
        val count: Int,
        val lastMention: Long?
    ) {
        /**
         * Both conditions must hold, and a null lastMention counts as 0. For example, count 0 with
         * lastMention 42 gives false.
         */
        val hasMention: Boolean = count > 0 && (lastMention ?: 0L) > 0L
    }

    interface Listener {
        fun onHistoryMessageAdded(message: Message, sourceType: SourceType)
        fun onHistoryLastMessageChanged(chatId: String, lastMessage: Message?)
        fun onHistoryMessageUpdated(message: Message)
        fun onHistoryMessageRemoved(chatId: String, sid: Long?, localId: String?, outgoing: Boolean?)
        fun onHistoryMessagesRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long)
        fun onHistoryMessagesLoaded(chatId: String, added: List<Message>?, removed: List<DeletedMessage>?, sourceType: SourceType, forListenerId: Int?)
        fun onHistoryUnreadChanged(chatId: String, info: UnreadInfo)
    }

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun fetchLatest(listenerId: Int, chatId: String, isWebchat: Boolean, filter: List<MsgKind>?, limit: Int)
    fun fetchMessages(listenerId: Int, chatId: String, isWebchat: Boolean, filter: List<MsgKind>?, anchorSid: Long?, anchorLocalId: String?, limitBefore: Int, limitAfter: Int)

    fun getOne(chatId: String, sid: Long, callback:(Message?) -> Unit)
}

/** Unread messages of the chat, 0 when nothing is known. */
fun HistoryStorage.UnreadInfo?.getCountNotNull(): Int = this?.count ?: 0
