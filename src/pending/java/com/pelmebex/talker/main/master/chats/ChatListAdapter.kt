package com.pelmebex.talker.main.master.chats

import android.content.Context
import com.pelmebex.talker.R
import java.util.concurrent.Executors
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.FullName
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.VcardStorage
import ellevio.messenger.chatVideoSessionEvent
import ellevio.utils.displayName

private val lastMessageParsing = Executors.newSingleThreadExecutor()


val Message.kindIconId: Int
        @Suppress("ComplexMethod")
        get() = when (kind) {
            MsgKind.CONTACT -> R.drawable.chat_list_contact
            MsgKind.GEO -> R.drawable.chat_list_geo_location
            MsgKind.FILE -> R.drawable.chat_list_file
            MsgKind.IMAGE -> R.drawable.chat_list_image
            MsgKind.VOICE -> R.drawable.chat_list_voice_message
            MsgKind.VIDEO -> R.drawable.chat_list_video
            MsgKind.SMS -> R.drawable.chat_list_sms
            MsgKind.FAX -> R.drawable.chat_list_fax
            MsgKind.CALL -> R.drawable.chat_list_icon_call
            MsgKind.CALL_RECORD -> R.drawable.chat_list_record_call
            MsgKind.POLL -> R.drawable.chat_list_poll
            MsgKind.VIDEO_CALL,
            MsgKind.VIDEO_SESSION -> R.drawable.chat_list_icon_videocall
            // Chat events get the video-call icon only when they carry a video session event. 0
            // means no icon, as for every unlisted kind.
            MsgKind.CHAT_EVENT -> if (chatVideoSessionEvent != null) {
                R.drawable.chat_list_icon_videocall
            } else 0
            else -> 0
        }


fun Chat.nameWithAvatar(
        context: Context,
        vcards: VcardStorage,
        contactResolver: AggregatedBook
): Pair<FullName, String> = when (type) {
    // Private chats take their name and avatar from the vcard keyed by chatId.
    ChatType.PRIVATE_CHAT -> vcards.vcard(chatId).let { it.displayName to it.avatarUri }
    ChatType.VKS_THREAD,
    ChatType.THREAD,
    ChatType.GROUP_CHAT,
    ChatType.OPEN_CHANNEL,
    ChatType.CLOSED_CHANNEL -> displayName(this, vcards, contactResolver) to avatarUri

    // The second argument is a default contact built from the number, carrying the chat's own
    // avatar.
    ChatType.EXTERNAL_CHAT,
    ChatType.WEB_CHAT -> contactResolver.find(
            number,
            AggregatedContact.defaultBy(number).copy(avatar = avatarUri)).let { it.name to it.avatar }

    // Support tickets show a fixed localized name and an empty avatar URI.
    ChatType.SUPPORT_TICKET -> FullName(context.getString(R.string.support_tickets_mango_talker)) to ""

}
