/*
 * Binds a removed-message placeholder: it records the outgoing flag, shows text derived from the
 * chat type and vcards, and sets the start margin of incoming rows by chat type.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.messenger.ChatType
import ellevio.messenger.RemovedMessage
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.dpToPx

class RemovedMessageView(itemView: View, adapter: MessagesAdapter)
    : BaseChatEntityView<RemovedMessage>(itemView, adapter) {
    companion object {
        @JvmField
        val INCOMING_LAYOUT_ID = R.layout.view_chat_removed_message_incoming
        @JvmField
        val OUTGOING_LAYOUT_ID = R.layout.view_chat_removed_message_outgoing
    }

    private val content: TextView = itemView.findViewById(R.id.event_text)
    /**
     * Public to read, set only here on each bind.
     */
    var outgoing: Boolean = false
        private set

    override fun bind(item: RemovedMessage, position: Int) {
        outgoing = item.flags.outgoing

        content.text = item.text(adapter.chat.type, adapter.vcards)

        // Outgoing rows keep the margins from their layout.
        if (!item.flags.outgoing)
            itemView.layoutParams?.let {
                // Other params types are logged via Log.wtf with a stack trace, and the margin
                // step is skipped.
                if (it !is ViewGroup.MarginLayoutParams) {
                    val message = "Unexpected LayoutParams – $it"
                    Log.wtf("assert", "$message\n${currentStackTrace}")
                    breakInDebug()
                }
                if (it is ViewGroup.MarginLayoutParams) {
                    // Private and external chats get no indent; every other chat type gets 48dp.
                    it.marginStart = dpToPx(if (adapter.chat.type == ChatType.PRIVATE_CHAT || adapter.chat.type == ChatType.EXTERNAL_CHAT) 0 else 48)
                    // Reassigning the params requests a new layout so the margin takes effect.
                    itemView.layoutParams = it
                }
            }
    }
}
