package ellevio.messenger

import android.content.Context
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.utils.truncateWithEllipsis

/**
 * True only for a filter of exactly one LINK kind. A null, empty or mixed filter gives false.
 */
fun List<MsgKind>?.isLinksFilter(): Boolean {
    return this != null && size == 1 && first() == MsgKind.LINK
}

/**
 * Server ids win when both sides have one. Local ids are used only when a server id is missing on
 * either side. A message with only a server id never matches one with only a local id.
 */
fun isSameMessages(sidL: MessageId?, localIdL: MessageLocalId?, sidR: MessageId?, localIdR: MessageLocalId?): Boolean {
    return when {
        sidL != null && sidR != null -> sidL == sidR
        localIdL != null && localIdR != null -> localIdL == localIdR
        else -> false
    }
}

fun Message.toText(format: FormatType, chatType: ChatType, vcardStorage: VcardStorage): String {
    val resources = App.resources
    when (format) {
        FormatType.KIND -> {
            return when (kind) {
                MsgKind.TEXT -> text(chatType, vcardStorage)
                MsgKind.SMS -> text(chatType, vcardStorage)
                MsgKind.POLL -> resources.getString(R.string.attachments_poll)
                MsgKind.FAX -> resources.getString(R.string.message_fax)
                MsgKind.CONTACT -> resources.getString(R.string.message_contact)
                MsgKind.GEO -> resources.getString(R.string.message_location)
                MsgKind.FILE -> resources.getString(R.string.message_file)
                MsgKind.IMAGE -> resources.getString(R.string.message_image)
                MsgKind.VOICE -> resources.getString(R.string.message_voice)
                MsgKind.VIDEO -> resources.getString(R.string.message_video)
                MsgKind.VIDEO_CALL -> resources.getString(R.string.message_videocall)
                else -> resources.getString(R.string.message_text)
            }
        }
        // HISTORY copies as multiselection, so call messages give their text instead of a join
        // link.
        FormatType.HISTORY, FormatType.CLIPBOARD -> {
            return copyText(chatType, format == FormatType.HISTORY, vcardStorage)
        }
        // An attachment's comment body, if any, replaces its kind label.
        FormatType.COMMENT_OR_KIND -> {
            val comment = when (this) {
                is FileMessage -> data.comment
                is ImageMessage -> data.comment
                is VideoMessage -> data.comment
                is VoiceMessage -> data.comment
                else -> null
            }?.body

            return when (kind) {
                // Text-like kinds are cut to 300 characters so long bodies stay short in previews.
                MsgKind.TEXT -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.SMS -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.POLL -> resources.getString(R.string.attachments_poll)
                MsgKind.FAX -> resources.getString(R.string.message_fax)
                MsgKind.CHAT_EVENT -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.CONTACT -> resources.getString(R.string.message_contact)
                MsgKind.GEO -> resources.getString(R.string.message_location)
                MsgKind.REMOVED -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.FILE -> comment ?: resources.getString(R.string.message_file)
                MsgKind.CALL_RECORD -> text(chatType, vcardStorage).truncateWithEllipsis(300)
                MsgKind.IMAGE -> comment ?: resources.getString(R.string.message_image)
                MsgKind.VOICE -> comment ?: resources.getString(R.string.message_voice)
                MsgKind.VIDEO -> comment ?: resources.getString(R.string.message_video)
                MsgKind.VIDEO_CALL -> resources.getString(R.string.message_videocall)
                else -> resources.getString(R.string.message_text)
            }
        }
    }
}

/**
 * Both call event messages and video call messages yield one payload shape. A VideoCallMessage
 * without callSid gives null.
 */
val Message.chatVideoSessionEvent : ChatEventMessage.Payload? get() {
    if (this is ChatEventMessage) {
        if (data.type == ChatEventMessage.EventType.CHAT_VKS_CALL.value) return data
    }
    else if (this is VideoCallMessage) {
        // The two null arguments are payload fields a VideoCallMessage does not supply.
        if (data.callSid != null) return ChatEventMessage.Payload(ChatEventMessage.EventType.CHAT_VKS_CALL.value, null, null, data.accessKey, data.sessionId, data.callSid)
    }
    return null
}

/**
 * Remote file-based messages are rebuilt as FileMessage with the same ids, time, author, flags,
 * reply, reactions and payload. Local ones are returned unchanged.
 */
fun FileBasedMessage.asFileMessageIfRemote(): Message = if (data.isRemote)
    FileMessage(sid, localId, stime, chatId, authorAccount, payload, flags, replyTo, originalAuthor, reactions)
else
    this as Message

/**
 * A null or unlisted record type gives an empty string.
 */
fun CallMessage.RecordType?.toText(context: Context) = when (this) {
    CallMessage.RecordType.RECORD -> context.getString(R.string.call_record_title)
    CallMessage.RecordType.VOICE_MAIL -> context.getString(R.string.recent_calls_voice_mail)
    else -> ""
}

fun Message.copyText(chatType: ChatType, multiselection: Boolean, vcardStorage: VcardStorage): String {
    val resources = App.resources

    val typeText = when (this.kind) {
        MsgKind.TEXT, MsgKind.SMS -> text(chatType, vcardStorage)
        MsgKind.POLL -> resources.getString(R.string.attachments_poll)
        MsgKind.FAX -> resources.getString(R.string.message_fax)
        MsgKind.CONTACT -> resources.getString(R.string.message_contact)
        MsgKind.GEO -> resources.getString(R.string.message_location)
        // A single selected call event copies its join link when one exists. Otherwise, and in
        // multiselection, it falls back to the message text.
        MsgKind.CHAT_EVENT -> (if (!multiselection) chatVideoSessionEvent?.vksCallId()?.joinUrl else null) ?: text(chatType, vcardStorage)
        MsgKind.REMOVED -> text(chatType, vcardStorage)
        MsgKind.CALL_RECORD -> text(chatType, vcardStorage)
        MsgKind.FILE -> resources.getString(R.string.message_file)
        MsgKind.IMAGE -> resources.getString(R.string.message_image)
        MsgKind.VOICE -> resources.getString(R.string.message_voice)
        MsgKind.VIDEO -> resources.getString(R.string.message_video)
        MsgKind.VIDEO_CALL -> (if (!multiselection) (this as? VideoCallMessage)?.data?.joinUrl else null) ?: text(chatType, vcardStorage)
        else -> resources.getString(R.string.message_text)
    }

    val comment = when (this) {
        is FileMessage -> data.comment
        is ImageMessage -> data.comment
        is VideoMessage -> data.comment
        is VoiceMessage -> data.comment
        else -> null
    }?.body

    // The leading space separates the comment from the bracketed label, giving "[label] comment".
    // No comment adds nothing.
    val commentOrBody = if (comment != null) " $comment" else ""

    return when (this.kind) {
        MsgKind.TEXT, MsgKind.SMS -> typeText
        MsgKind.FILE, MsgKind.IMAGE, MsgKind.VOICE, MsgKind.VIDEO -> "[$typeText]$commentOrBody"
        // a single call link is copied bare so it can be pasted as a link
        MsgKind.CHAT_EVENT, MsgKind.VIDEO_CALL -> if (multiselection) "[$typeText]" else typeText
        else -> "[$typeText]"
    }
}
