/*
 * Holder for call record messages that only supplies the incoming and outgoing layout ids, with
 * all binding behavior coming from BaseMessageView.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.CallRecordMessage

class CallRecordMessageView(itemView: View, adapter: MessagesAdapter) :
    BaseMessageView<CallRecordMessage>(itemView, adapter) {

    companion object {
        @JvmField
        val INCOMING_LAYOUT_ID = R.layout.view_chat_call_record_message_incoming
        @JvmField
        val OUTGOING_LAYOUT_ID = R.layout.view_chat_call_record_message_outgoing
    }
}
