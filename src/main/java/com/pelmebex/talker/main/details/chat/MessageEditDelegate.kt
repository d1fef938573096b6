/*
 * Lets message-editing code reach its host chat screen: the views and storage of the open chat,
 * plus hooks for search, permissions, kind support, layout and focus.
 */
package com.pelmebex.talker.main.details.chat

import androidx.fragment.app.Fragment
import com.pelmebex.talker.databinding.FragmentChatBinding
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.MsgKind
import ellevio.ui.elements.Toolbar

interface MessageEditDelegate {
    /**
     * Binding, toolbar and adapter are nullable, so callers must handle the case where they are
     * absent.
     */
    val fragmentView: FragmentChatBinding?
    val fragment: Fragment
    val toolbar: Toolbar?
    val adapter: ChatMessagesAdapter?
    val chat: Chat
    val chats : ChatStorage
    val searchIsActive: Boolean
    fun supportsMsgKind(kind: MsgKind): Boolean
    fun cancelSearchInChat(): Boolean
    fun requirePermission(permission: String, requestCode: Int)
    fun updateLayout()
    fun updateFocus()
}
