/*
 * Operations a message context menu calls on its host chat screen for the chosen message, plus the
 * chat, pinning flag and kind check it can read.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Chat
import ellevio.messenger.Message
import ellevio.messenger.MsgKind

interface MessageMenuDelegate {
    val messagesFragment: MessagesFragment
    val chat: Chat
    val canPinMessages: Boolean
    fun clearSelection()
    fun switchToReplyMode(message: Message)
    fun switchToEditMode(message: Message)
    fun retryMessageSend(message: Message)
    fun reportIssue(message: Message)
    fun supportsMsgKind(kind: MsgKind): Boolean
    fun cancelSearchInChat()
}
