/*
 * Chat list helpers: a single background executor for parsing last messages, and a lookup from
 * message kind to the list's icon drawable.
 */
package com.pelmebex.talker.main.master.chats

import com.pelmebex.talker.R

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import ellevio.messenger.Message
import ellevio.messenger.MsgKind

/**
 * There is one worker thread, so submitted parsing tasks run one at a time in submission order.
 */
internal val lastMessageParsing: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Any kind not listed here yields 0, meaning no icon resource.
 */
val Message.kindIconId: Int get() = when(kind) {
    MsgKind.CONTACT      -> R.drawable.chat_list_contact
    MsgKind.GEO          -> R.drawable.chat_list_geo_location
    MsgKind.FILE         -> R.drawable.chat_list_file
    MsgKind.IMAGE        -> R.drawable.chat_list_image
    MsgKind.VOICE        -> R.drawable.chat_list_voice_message
    MsgKind.VIDEO        -> R.drawable.chat_list_video
    MsgKind.SMS          -> R.drawable.chat_list_sms
    MsgKind.FAX          -> R.drawable.chat_list_fax
    MsgKind.CALL         -> R.drawable.chat_list_icon_call
    MsgKind.CALL_RECORD  -> R.drawable.chat_list_record_call
    MsgKind.POLL         -> R.drawable.chat_list_poll
    MsgKind.VIDEO_CALL   -> R.drawable.chat_list_icon_videocall
    else -> 0
}
