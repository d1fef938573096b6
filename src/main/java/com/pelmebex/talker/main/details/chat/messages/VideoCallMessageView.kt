/*
 * Binds a video call invitation bubble. Bind sets the title from the message text for the chat's
 * type and vcards. The join button passes the bound item to the adapter's listener with R.id.join
 * as the action.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.messenger.VideoCallMessage
import ellevio.utils.setOnClickOnceListener

/**
 * An invitation to a video call: its text and a join button.
 */
class VideoCallMessageView(itemView: View, adapter: MessagesAdapter) : BaseMessageView<VideoCallMessage>(itemView, adapter) {
    companion object {
        @JvmField
        val INCOMING_LAYOUT_ID = R.layout.view_chat_videocall_message_incoming
        @JvmField
        val OUTGOING_LAYOUT_ID = R.layout.view_chat_videocall_message_outgoing
    }

    private val title: TextView = itemView.findViewById(R.id.title)
    private val join: View = itemView.findViewById(R.id.join)

    init {
        // The click reads the item bound at that time.
        join.setOnClickOnceListener {
            // With no item bound, the click does nothing. Otherwise join itself is passed as the
            // clicked view.
            item?.let { m -> adapter.internalListener.onListItemActionClick(m, join, R.id.join) }
        }
    }

    override fun bind(item: VideoCallMessage, position: Int) {
        super.bind(item, position)
        // super.bind runs first, so the base view is set before the title.
        title.text = item.text(adapter.chat.type, adapter.vcards)
    }
}
