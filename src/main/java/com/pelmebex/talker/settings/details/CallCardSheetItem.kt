/*
 * A base for call entries shown as cards in a CardSheet. The companion's build picks the SIP or
 * video subclass from the call model's type and passes on the sheet, id and AggregatedBook.
 */
package com.pelmebex.talker.settings.details

import com.pelmebex.talker.main.master.calls.CallViewModel
import com.pelmebex.talker.main.master.calls.SipCallModel
import com.pelmebex.talker.main.master.calls.VideoCallModel
import ellevio.messenger.AggregatedBook
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetItem

abstract class CallCardSheetItem(val sheet: CardSheet, id: Int, protected val aggregatedBook: AggregatedBook) :
        CardSheetItem,
        ActionCardSheetItem {
    override var id: Int = id

    companion object {
        /**
         * As a when expression with no else, this compiles only while these two checks cover every
         * CallViewModel subtype.
         */
        fun build(call: CallViewModel, sheet: CardSheet, id: Int, aggregatedBook: AggregatedBook): CallCardSheetItem = when (call) {
            is SipCallModel -> SipCallCardSheetItem(call, sheet, id, aggregatedBook)
            is VideoCallModel -> VideoCallCardSheetItem(call, sheet, id, aggregatedBook)
        }
    }
}
