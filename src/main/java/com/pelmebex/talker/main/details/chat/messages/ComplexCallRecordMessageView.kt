/*
 * Call record holder for the complex message template. On the first bindContent it inflates the
 * call record block from a view stub and wires the block's click and long-click to the adapter's
 * listener. bindContent sets nothing else from the item.
 */
package com.pelmebex.talker.main.details.chat.messages

import com.pelmebex.talker.databinding.ChatMessageCallRecordBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.CallRecordMessage
import ellevio.utils.setOnClickOnceListener

class ComplexCallRecordMessageView(
    binding: ChatMessageTemplateBinding,
    adapter: MessagesAdapter
) : ComplexMessageView<CallRecordMessage>(binding, adapter) {

    private var recordBinding: ChatMessageCallRecordBlockBinding? = null

    override fun bindContent() {
        getView()
    }

    private fun getView(): ChatMessageCallRecordBlockBinding? {
        if (recordBinding == null) {
            // The inflate listener is set before inflate() is called, so recordBinding is assigned
            // during inflation and getView can return it in the same call.
            binding.chatMessageCallRecordBlock.viewStub?.let { viewStub ->
                viewStub.setOnInflateListener { _, view ->
                    recordBinding = ChatMessageCallRecordBlockBinding.bind(view).apply {
                        root.setOnClickOnceListener {
                            // Reads the bound item at click time, so the handler follows
                            // rebinding. With no item the click does nothing, and the long click
                            // returns false.
                            val item = item
                            item ?: return@setOnClickOnceListener
                            adapter.internalListener.onListItemClick(item, it)
                        }
                        root.setOnLongClickListener {
                            val item = item
                            item ?: return@setOnLongClickListener false
                            adapter.internalListener.onListItemLongClick(item, it)
                        }
                    }
                }
            }
            binding.chatMessageCallRecordBlock.viewStub?.inflate()
        }
        return recordBinding
    }
}
