/*
 * Fills a call card sheet in place: row 0 is the fragment's header for the call, row 1 pairs a
 * duration or answered text with the start time, and optional action rows for the call record and
 * for messaging follow. Each row reuses the existing slot at its index when the sheet already has
 * one and is appended otherwise, so calling this again on the same sheet refreshes rows instead of
 * rebuilding them. numItems tracks the next free slot, and the final count is handed to trimItems.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context

import com.pelmebex.talker.R

import ellevio.api.myAccount
import ellevio.messenger.AggregatedContact
import ellevio.messenger.CallMessage
import ellevio.messenger.answeredInfo
import ellevio.messenger.toText
import ellevio.singletons.Clock
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.actionItem
import ellevio.ui.adapters.nameValueItem
import ellevio.utils.takeIfNotEmpty

/** Обновление шапки и строк листа звонка по [CallMessage.CalculatedInfo]. */
internal class CallSheetUpdater(
    private val callData: CallMessage.CalculatedInfo,
    private val thisDeviceId: String,
    private val fragment: CallDetailsFragment,
    private val call: CallMessage,
    private val hasChats: Boolean,
    private val contact: AggregatedContact,
    private val context: Context,
) : (CardSheet) -> Unit {

    override fun invoke(sheet: CardSheet) {
        if (0 < sheet.items.size) {
            sheet.updateItem(0, fragment.headerForCall(sheet, callData, contact))
        } else {
            sheet.addItem(fragment.headerForCall(sheet, callData, contact))
        }

        val date = Clock.formatCallTime(callData.startAt)
        // A zero duration means no talk time, so the row shows the answered text built from the
        // fragment's devices and this device id instead of a formatted duration; the start date is
        // shown either way.
        val duration = if (0L != callData.duration) {
            Clock.formatDuration(callData.duration)
        } else {
            answeredInfo(callData, thisDeviceId, fragment.devices).takeIfNotEmpty()
        }

        if (1 < sheet.items.size) {
            sheet.updateItem(1, nameValueItem(sheet, duration, date))
        } else {
            sheet.addItem(nameValueItem(sheet, duration, date))
        }

        // Starts at 2 because the header and duration rows are always written; each optional row
        // goes to slot numItems and increments it, so a skipped record row lets the message row
        // move up to index 2.
        var numItems = 2
        // The record row needs a record type, the fragment's canListenCallRecords flag and a
        // non-null sid; if any check fails, no slot is used.
        if (callData.callRecord.type != null && fragment.canListenCallRecords) {
            if (call.sid != null) {
                if (2 < sheet.items.size) {
                    sheet.updateItem(
                        2,
                        actionItem(sheet, callData.callRecord.type.toText(context), id = 1)
                    )
                } else {
                    sheet.addItem(
                        actionItem(sheet, callData.callRecord.type.toText(context), id = 1)
                    )
                }
                numItems++
            }
        }

        // The message row is offered only for roster contacts other than the own account, and only
        // when chats are available.
        if (hasChats && contact.type == AggregatedContact.AggregatedType.ROSTER &&
            contact.account != myAccount
        ) {
            val rosterContact = fragment.roster.get(contact.account)
            // A contact absent from the roster, or one whose flags have the lowest bit clear, gets
            // no message row.
            if (rosterContact != null && (rosterContact.flags and 1) == 1) {
                if (numItems < sheet.items.size) {
                    sheet.updateItem(
                        numItems,
                        actionItem(sheet, fragment.getString(R.string.call_message), id = 2)
                    )
                } else {
                    sheet.addItem(
                        actionItem(sheet, fragment.getString(R.string.call_message), id = 2)
                    )
                }
                numItems++
            }
        }
        // Receives the number of rows written in this pass: 2 with neither optional row, 3 with
        // one, 4 with both.
        sheet.trimItems(numItems)
    }
}
