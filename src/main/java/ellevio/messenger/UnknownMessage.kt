package ellevio.messenger

import ellevio.api.OriginalAuthor

/**
 * Represents unknown [Message] in a chat.
 */
class UnknownMessage internal constructor(
    sid: Long?,
    localId: String?,
    stime: Long,
    kind: String,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags,
    replyTo: String?,
    originalAuthor: OriginalAuthor?,
    reactions: String?
) : Message(
    sid, localId, stime, kind, flags, chatId, authorAccount, payload, replyTo, originalAuthor, reactions
)
