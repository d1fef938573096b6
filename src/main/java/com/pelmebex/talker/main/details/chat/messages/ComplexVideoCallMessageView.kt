/*
 * Renders a video call message. Before each bind it decides whether the sender name is shown.
 * Binding only makes sure the video call block is inflated, with its join button wired once.
 */
package com.pelmebex.talker.main.details.chat.messages

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.databinding.ChatMessageVideocallBlockBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.VideoCallMessage
import ellevio.utils.senderAccount
import ellevio.utils.setOnClickOnceListener

class ComplexVideoCallMessageView(binding: ChatMessageTemplateBinding, adapter: MessagesAdapter) :
    ComplexMessageView<VideoCallMessage>(binding, adapter) {

    private var videocallBinding: ChatMessageVideocallBlockBinding? = null

    override fun onBeforeBind() {
        val item = item ?: return
        // The name is shown only when the sender account resolved for this chat type differs from
        // the message's chatId.
        hasName = item.senderAccount(adapter.chat.type) != item.chatId
    }

    override fun bindContent() {
        // The result is unused; the call only triggers the first inflation.
        getView()
    }

    // Inflates the video call block stub on first use and wires up the join button
    private fun getView(): ChatMessageVideocallBlockBinding? {
        if (videocallBinding == null) {
            binding.chatMessageVideocallBlock.viewStub?.setOnInflateListener { _, view ->
                videocallBinding = ChatMessageVideocallBlockBinding.bind(view)?.apply {
                    // The item is read at click time, so after the holder is rebound a click
                    // reports the current message with the join id as the action.
                    join.setOnClickOnceListener {
                        item?.let { m ->
                            adapter.internalListener.onListItemActionClick(m, it, R.id.join)
                        }
                    }
                }
            }
            binding.chatMessageVideocallBlock.viewStub?.inflate()
        }
        return videocallBinding
    }
}
