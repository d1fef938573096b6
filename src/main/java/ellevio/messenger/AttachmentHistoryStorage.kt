/*
 * Declares a paged store of one chat's attachment messages filtered by kind. fetchLatest loads the
 * newest page, and fetch loads pages around an anchor sid. Results are reported to the single
 * listener set by setListener.
 */
package ellevio.messenger

interface AttachmentHistoryStorage {

    interface Listener {
        fun onAttachmentsLoaded(chatId: String, added: List<Message>)
        fun onAttachmentsRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: SID, toSid: SID)
        fun onAttachmentAdded(message: Message)
        fun onAttachmentUpdated(message: Message)
        fun onAttachmentRemoved(chatId: String, sid: SID?, localId: LocalId?)
        fun onAttachmentsLoadedCompletely(chatId: String)
    }

    fun fetchLatest(limit: Int, searchText: String?)
    fun fetch(anchorSid: Long, limitBefore: Int, limitAfter: Int, searchText: String?)

    fun resetAndClear()

    fun setListener(l: Listener?)

    val chatId: String
    val filter: MsgKindFilter
    val firstServerSid: Long?
}
