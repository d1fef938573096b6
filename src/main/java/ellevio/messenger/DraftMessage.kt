/*
 * Presents a chat's unsent draft as a DRAFT-kind Message whose text is the payload body, or empty
 * when absent.
 */
package ellevio.messenger

import ellevio.api.JsonDraft

class DraftMessage(stime: Long, chatId: String, private val data: JsonDraft.Payload?) : Message(
    null,
    null,
    stime,
    MsgKind.DRAFT.value,
    MsgFlags(),
    chatId,
    null,
    null,
    null,
    null,
    null) {

    override fun text(chatType: ChatType, vcards: VcardStorage) = data?.body ?: ""
}
