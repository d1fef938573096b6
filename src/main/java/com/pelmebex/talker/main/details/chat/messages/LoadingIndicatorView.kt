/*
 * Chat list row that shows a loading progress indicator, adding only its layout id to the base
 * entity view.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

class LoadingIndicatorView (itemView: View, adapter: MessagesAdapter) : BaseChatEntityView<LoadingIndicatorView>(itemView, adapter) {
    companion object
    {
        const val LAYOUT_ID = R.layout.view_chat_list_progress
    }
}
