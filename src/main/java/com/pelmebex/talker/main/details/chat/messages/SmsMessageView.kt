/*
 * Binds an SMS message: the body is truncated to 300 characters, with an expander that opens the
 * full text, and a status label whose text and color follow the delivery state. Click handlers are
 * set once in init and read the bound item when fired, so they follow rebinds.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.messenger.SmsMessage
import ellevio.messenger.SmsMessage.SmsStatus
import ellevio.ui.elements.AutoLinksTextView
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.truncateWithEllipsis

class SmsMessageView(itemView: View, adapter: MessagesAdapter) : BaseMessageView<SmsMessage>(itemView, adapter) {
    companion object {
        @JvmField
        val INCOMING_LAYOUT_ID = R.layout.view_chat_sms_message_incoming
        @JvmField
        val OUTGOING_LAYOUT_ID = R.layout.view_chat_sms_message_outgoing
    }

    private val content: AutoLinksTextView = itemView.findViewById(R.id.message_text)
    private val smsStatus: TextView = itemView.findViewById(R.id.sms_status)
    private val expander: View = itemView.findViewById(R.id.message_expander)
    /**
     * Last truncated text handed to span; it lets a rebind with the same text skip re-spanning.
     */
    private var contentText: String? = null

    init {
        content.rippleDelegateView = itemView
        content.setOnLongClickListener { view ->
            item?.let { adapter.internalListener.onListItemLongClick(it, view) } ?: true
        }
        expander.setOnClickListener {
            item?.let { LongTextMessageActivity.showFullMessage(itemView.context, it) }
        }
        sendingFailed?.let { failedView ->
            failedView.setOnClickOnceListener {
                item?.let { adapter.internalListener.onListItemActionClick(it, failedView, R.id.sending_failed) }
            }
        }
    }

    override fun bind(item: SmsMessage, position: Int) {
        super.bind(item, position)
        val fullText = item.text(adapter.chat.type, adapter.vcards)
        val text = truncateWithEllipsis(fullText, 300)
        if (contentText != text) {
            contentText = text
            span(content, viewId, text, null, false) { _, span ->
                content.text = span
            }
        }

        // The failed flag overrides the status, so a failed message reads declined even when
        // smsStatus is SENT.
        smsStatus.setText(if (item.flags.failed) R.string.sms_status_declined else
            when (item.data.smsStatus) {
                // LOST shares the sent label but gets the failed styling below.
                SmsStatus.SENT, SmsStatus.LOST -> R.string.sms_status_sent
                SmsStatus.DELIVERED -> R.string.sms_status_delivered
                SmsStatus.DECLINED -> R.string.sms_status_declined
                SmsStatus.CANCELLED -> R.string.sms_status_cancelled
                else -> R.string.sms_status_sending
            })
        // Color and failed state depend only on smsStatus, so a failed-flag message with status
        // SENT shows declined in the normal color.
        when (item.data.smsStatus) {
            SmsStatus.LOST,
            SmsStatus.DECLINED,
            SmsStatus.CANCELLED -> {
                showDeliveryStateAsFailed()
                smsStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.sms_status_failed))
            }
            else -> smsStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.sms_status_normal))
        }

        // Visible only when truncation changed the text's length.
        expander.isVisible = fullText.count() != text.count()
    }
}
