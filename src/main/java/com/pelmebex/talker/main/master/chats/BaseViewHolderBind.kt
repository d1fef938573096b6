/*
 * Writes a chat row's last-text line once its spannable text is ready. On found-message rows it
 * bolds the search query. In search results for private chats whose model is isEmptyNotPinned, it
 * shows the contact's localized status instead, when online status is enabled.
 */
package com.pelmebex.talker.main.master.chats

import android.graphics.Color
import android.text.SpannableStringBuilder
import com.pelmebex.talker.main.master.chats.ChatListAdapter.BaseViewHolder
import com.pelmebex.talker.main.master.chats.ChatListAdapter.FoundMessageViewHolder
import ellevio.messenger.ChatType.PRIVATE_CHAT
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.highlightBoldWords

class BaseViewHolderBind(
    private val holder: BaseViewHolder,
    private val adapter: ChatListAdapter
) {

    operator fun invoke(model: ChatListItemViewModel, builder: SpannableStringBuilder?) {
        // This drops a late result: if the holder has been rebound to another item since this text
        // was built, writing it would show the wrong chat's text.
        if (model != holder.item) return
        if (holder is FoundMessageViewHolder) {
            val searchQuery = adapter.searchQuery
            if (searchQuery != null) {
                builder?.let { it.highlightBoldWords(searchQuery, Color.BLACK) }
            }
        }
        holder.lastText.text =
            if (adapter.configuration.showOnlineStatus) {
                // The status replaces the text only when all three hold: a non-blank query, a
                // private chat and isEmptyNotPinned. Example: query "an", private chat,
                // isEmptyNotPinned true shows the status; with query "" it shows the builder, or
                // empty text when the builder is null.
                if (adapter.searchQuery.isNullOrBlank()
                    || model.type != PRIVATE_CHAT
                    || !model.isEmptyNotPinned
                ) {
                    builder ?: ""
                } else {
                    adapter.statuses[model.chatId].toLocalizedString()
                }
            } else builder ?: ""
    }
}
