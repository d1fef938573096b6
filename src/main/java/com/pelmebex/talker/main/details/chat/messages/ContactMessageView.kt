/*
 * Shows a shared contact inside a chat bubble, filling the first and last name fields after the
 * base view has bound the common message parts; the same holder serves both the incoming and the
 * outgoing layout.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.messenger.ContactMessage

class ContactMessageView(itemView: View, adapter: MessagesAdapter) :
    BaseMessageView<ContactMessage>(
        itemView, adapter
    ) {

    companion object {
        const val INCOMING_LAYOUT_ID = R.layout.view_chat_contact_message_incoming
        const val OUTGOING_LAYOUT_ID = R.layout.view_chat_contact_message_outgoing
    }

    private val contactFirstName: TextView = itemView.findViewById(R.id.contact_first_name)
    private val contactLastName: TextView = itemView.findViewById(R.id.contact_last_name)

    override fun bind(item: ContactMessage, position: Int) {
        super.bind(item, position)
        contactFirstName.text = item.data.name.firstName.trim()
        // The last name may be null, so it is trimmed only when present, and a null value leaves
        // the field empty.
        contactLastName.text = item.data.name.lastName?.trim()
    }

}
