/*
 * Renders an SMS message within the template and inflates the SMS block on first bind. The text is
 * cut to 300 characters, and an expander opens the full text when cutting happened. The SMS status
 * is mapped to a label and a color. The text is restyled through span only when it differs from
 * the last bound text. Long-press, expand and failed-send listeners are attached once at inflation
 * and read the current item when fired, so they follow rebinds.
 */
package com.pelmebex.talker.main.details.chat.messages

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatMessageSmsBlockBinding
import com.pelmebex.talker.databinding.ChatMessageTemplateBinding
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.SmsMessage
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.truncateWithEllipsis

class ComplexSmsMessageView(binding: ChatMessageTemplateBinding, adapter: MessagesAdapter) :
    ComplexMessageView<SmsMessage>(binding, adapter) {

    private var smsBinding: ChatMessageSmsBlockBinding? = null
    /**
     * The last truncated text handed to span; a rebind with equal text skips restyling.
     */
    private var contentText: String? = null

    override fun bindContent() {
        val item = item ?: return
        val view = getView() ?: return
        // The text depends on the chat type and the adapter's vcards, so equal messages can render
        // differently in different chats.
        val fullText = item.text(adapter.chat.type, adapter.vcards)
        val text = truncateWithEllipsis(
            fullText,
            300
        )
        if (contentText != text) {
            contentText = text
            span(view.messageText, this.viewId, text, null, false) { _, builder ->
                view.messageText.text = builder
            }
        }
        // The failed flag overrides the data status, so a failed message reads as declined even if
        // its status is SENT.
        view.smsStatus.setText(
            when (
                if (item.flags.failed)
                    SmsMessage.SmsStatus.DECLINED
                else
                    item.data.smsStatus
            ) {
                // LOST is labelled as sent here, yet the color branch below still treats it as
                // failed.
                SmsMessage.SmsStatus.SENT, SmsMessage.SmsStatus.LOST -> R.string.sms_status_sent
                SmsMessage.SmsStatus.DELIVERED -> R.string.sms_status_delivered
                SmsMessage.SmsStatus.DECLINED -> R.string.sms_status_declined
                SmsMessage.SmsStatus.CANCELLED -> R.string.sms_status_cancelled
                else -> R.string.sms_status_sending
            }
        )
        // This branch reads only the raw status and not the failed flag, so a flagged message with
        // status SENT keeps the normal color.
        when (item.data.smsStatus) {
            SmsMessage.SmsStatus.LOST, SmsMessage.SmsStatus.DECLINED, SmsMessage.SmsStatus.CANCELLED -> {
                setDeliveryState(DeliveryState.FAILED)
                view.smsStatus.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.sms_status_failed
                    )
                )
            }
            else -> view.smsStatus.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.sms_status_normal
                )
            )
        }
        // Offer the full text only when it had to be truncated
        view.messageExpander.isVisible = fullText.length != text.length
    }

    // Inflates the SMS block stub on first use and wires up its listeners
    private fun getView(): ChatMessageSmsBlockBinding? {
        if (smsBinding == null) {
            binding.chatMessageSmsBlock.viewStub?.setOnInflateListener { _, view ->
                smsBinding = ChatMessageSmsBlockBinding.bind(view)?.apply {
                    messageText.rippleDelegateView = itemView
                    // The listener's result is returned when an item is bound; with no item the
                    // press is still reported as consumed.
                    messageText.setOnLongClickListener {
                        item?.let { m ->
                            adapter.internalListener.onListItemLongClick(m, it)
                        } ?: true
                    }
                    messageExpander.setOnClickListener {
                        item?.let { m ->
                            LongTextMessageActivity.showFullMessage(itemView.context, m)
                        }
                    }
                    // sendingFailed belongs to the template binding, not the SMS block. Wiring it
                    // here attaches its listener only once, when the block inflates.
                    binding.sendingFailed.setOnClickOnceListener { v ->
                        item?.let {
                            adapter.internalListener.onListItemActionClick(
                                it, v, R.id.sending_failed
                            )
                        }
                    }
                }
            }
            // After this inflate the stub is gone; smsBinding was set in the callback above and is
            // reused on later binds.
            binding.chatMessageSmsBlock.viewStub?.inflate()
        }
        return smsBinding
    }
}
