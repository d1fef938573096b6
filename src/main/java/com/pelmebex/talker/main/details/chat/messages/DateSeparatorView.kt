/*
 * Renders the date row that separates chat messages, formatting the item's time through Clock, and
 * forwards taps and long presses on its clickable area to the adapter's internal listener along
 * with the item bound most recently.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.DateSeparatorMessage
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.singletons.Clock

class DateSeparatorView(itemView: View, adapter: MessagesAdapter) :
    BaseChatEntityView<DateSeparatorMessage>(
        itemView, adapter
    ) {

    companion object {
        const val LAYOUT_ID = R.layout.view_chat_date_separator
    }

    /**
     * Held so that the click listeners, set once in init, can reach whatever item was bound last;
     * it stays null until the first bind.
     */
    private var item: DateSeparatorMessage? = null
    private val content: TextView = itemView.findViewById(R.id.date_text)
    private val clickableView = itemView.findViewById<View>(R.id.clickableView)

    init {
        clickableView.setOnClickListener {
            item?.let { adapter.internalListener.onListItemClick(it, itemView) }
        }
        clickableView.setOnLongClickListener {
            // With no item bound, the long press is not consumed.
            item?.let { return@setOnLongClickListener adapter.internalListener.onListItemLongClick(it, itemView) }
            return@setOnLongClickListener false
        }
    }

    override fun bind(item: DateSeparatorMessage, position: Int) {
        // Skips the update when an equal item is already shown, so the date is not formatted
        // again.
        if(this.item==item) return
        this.item = item
        content.text = Clock.formatChatDateSeparatorTime(item.stime)
    }

}
