/*
 * Shows a plain text chat bubble and passes its taps to the adapter's listener. The views are
 * looked up once per holder, and the listeners set in init read whatever item bind last set. Bind
 * cuts the text to LONG_MESSAGE_CHARS and rebuilds the styled span only when that cut text has
 * changed. The expander is shown only when something was cut, and tapping it opens
 * LongTextMessageActivity with the whole message.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View

import androidx.core.view.isVisible

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.messenger.TextMessage
import ellevio.ui.elements.AutoLinksTextView
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.truncateWithEllipsis

class TextMessageView(itemView: View, adapter: MessagesAdapter) : BaseMessageView<TextMessage>(itemView, adapter) {
    companion object {
        @JvmField
        val INCOMING_LAYOUT_ID = R.layout.view_chat_text_message_incoming
        @JvmField
        val OUTGOING_LAYOUT_ID = R.layout.view_chat_text_message_outgoing
    }

    private val content: AutoLinksTextView = itemView.findViewById(R.id.message_text)
    /**
     * Nullable: a layout without message_expander leaves it null, and every use goes through a
     * safe call.
     */
    private val expander: View? = itemView.findViewById(R.id.message_expander)
    /**
     * The last text handed to span. Rebinding an equal string skips the span work.
     */
    private var contentText: String? = null

    init {
        content.rippleDelegateView = itemView
        // With no item bound, the long click still reports itself as consumed by returning true.
        content.setOnLongClickListener { view ->
            item?.let { adapter.internalListener.onListItemLongClick(it, view) } ?: true
        }
        expander?.setOnClickListener {
            item?.let { LongTextMessageActivity.showFullMessage(itemView.context, it) }
        }
        sendingFailed?.let { failedView ->
            failedView.setOnClickOnceListener {
                item?.let { adapter.internalListener.onListItemActionClick(it, failedView, R.id.sending_failed) }
            }
        }
    }

    override fun bind(item: TextMessage, position: Int) {
        super.bind(item, position)
        val fullText = item.text(adapter.chat.type, adapter.vcards)
        // Long texts are cut here; the expander opens the full text.
        val text = truncateWithEllipsis(fullText, LONG_MESSAGE_CHARS)
        if (contentText != text) {
            contentText = text
            // The last argument is true only for texts of at most MAX_EMOJI_LENGTH characters.
            span(content, viewId, text, item.mentions, text.length <= MAX_EMOJI_LENGTH) { _, span ->
                content.text = span
            }
        }
        // Visible only when the cut text's length differs from the full text's length.
        expander?.isVisible = fullText.count() != text.count()
    }
}
