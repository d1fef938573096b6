/*
 * Extends HistoryStorage with per-chat local reads and writes. Every read delivers its result
 * through a callback that repeats the chat id or the anchor sid, and paged reads also pass a
 * listener id, so a caller can match each reply to its request. Writes record chat task states,
 * the last read position, and message additions or removals.
 */
package ellevio.messenger

import ellevio.classes.TaskState

interface LocalHistoryStorage: HistoryStorage {
    fun getAfterId(chatId: String, filter: List<MsgKind>, anchorSid: Long, limit: Int, callback: (anchorSid: Long, forListenerId: Int, messages: List<Message>) -> Unit)
    fun getBeforeId(chatId: String, filter: List<MsgKind>, anchorSid: Long, limit: Int, callback: (anchorSid: Long, forListenerId: Int, messages: List<Message>) -> Unit)
    /**
     * Unlike getSmallest, this callback's sid is nullable.
     */
    fun getLargest(chatId: String, callback: (chatId: String, sid: Long?) -> Unit)
    fun getLatest(chatId: String, filter: List<MsgKind>?, limit: Int, callback: (anchorSid: Long, forListenerId: Int, messages: List<Message>) -> Unit)
    fun getPinned(chatId: String, count: Int, callback: (chatId: String, messages: List<Message>) -> Unit)
    fun getSmallest(chatId: String, callback: (chatId: String, sid: Long) -> Unit)
    /**
     * Results arrive as one map keyed by chat id with an integer per chat.
     */
    fun getUnreadChats(maxSid: Long, filter: Map<String, Long>, callback: (results: Map<String, Int>) -> Unit)
    fun invalidChats(callback: (Map<String, TaskState?>) -> Unit)
    fun setChatState(chatId: String, state: TaskState)
    /**
     * Applies one state to every chat in the set.
     */
    fun setChatStates(chats: Set<String>, state: TaskState)
    fun setLastMyRead(chatId: String, lastMyRead: Long)
    /**
     * Either list may be null, and forListenerId is nullable here although the read callbacks
     * always receive one.
     */
    fun update(chatId: String, added: List<Message>?, removed: List<DeletedMessage>?, forListenerId: Int?, lastMyRead: Long)
    fun updateNoMessages(chatId: String, forListenerId: Int?, firstMessageSid: Long)
}
