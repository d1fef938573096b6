/*
 * Shows a text message by passing the item's parsed payload to the shared text binding, and clears
 * that text on unbind before the base class unbinds.
 */
package com.pelmebex.talker.main.details.chat.messages

import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.TextMessage

class ComplexTextMessageView(binding: ChatMessageTemplateBinding, adapter: MessagesAdapter) :
    ComplexMessageView<TextMessage>(binding, adapter) {

    override fun bindContent() {
        bindText(item?.parsePayload())
    }

    override fun unbind(recycle: Boolean) {
        unbindText(recycle)
        super.unbind(recycle)
    }
}
