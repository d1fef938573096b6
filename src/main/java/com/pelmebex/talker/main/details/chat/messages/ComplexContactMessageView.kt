/*
 * Shows a contact message by inflating a contact block from a view stub the first time content is
 * bound, then filling it with the contact's trimmed first and last name. The block's click and
 * long-click handlers look up the current item when the event fires and pass it to the adapter's
 * internal listener.
 */
package com.pelmebex.talker.main.details.chat.messages

import com.pelmebex.talker.databinding.ChatMessageContactBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.ContactMessage
import ellevio.utils.setOnClickOnceListener

class ComplexContactMessageView(
    binding: ChatMessageTemplateBinding,
    adapter: MessagesAdapter
) : ComplexMessageView<ContactMessage>(binding, adapter) {

    /**
     * Null until the stub is inflated, then kept, so the stub is inflated and its handlers are
     * attached only once.
     */
    private var contactBinding: ChatMessageContactBlockBinding? = null

    override fun bindContent() {
        item?.let { message ->
            getView()?.let { view ->
                view.contactFirstName.text = message.data.name.firstName.trim()
                // The last name may be null, in which case the safe call sets a null text.
                view.contactLastName.text = message.data.name.lastName?.trim()
            }
        }
    }

    private fun getView(): ChatMessageContactBlockBinding? {
        if (contactBinding == null) {
            // The listener is registered before inflate() because it runs during inflation and
            // creates the binding, so contactBinding is already set at the return below.
            binding.chatMessageContactBlock.viewStub?.setOnInflateListener { _, inflated ->
                contactBinding = ChatMessageContactBlockBinding.bind(inflated)
                contactBinding?.root?.setOnClickOnceListener { view ->
                    item?.let {
                        adapter.internalListener.onListItemClick(it, view)
                    }
                }
                contactBinding?.root?.setOnLongClickListener { view ->
                    item?.let { adapter.internalListener.onListItemLongClick(it, view) } ?: false
                }
            }
            binding.chatMessageContactBlock.viewStub?.inflate()
            return contactBinding
        }
        return contactBinding
    }
}
