/*
 * Fills a card sheet with the main call info, reusing slots on each invocation by index: slot 0 is
 * a group-avatar header for the contact, slot 1 shows status and duration next to the formatted
 * start time, and slot 2 is an action for the call record. When joining the conference is still
 * possible, only the header is kept. A running count of filled slots is passed to trimItems at the
 * end, so items left by an earlier, longer pass are dropped.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context
import androidx.annotation.StringRes
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallViewModel
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarType
import ellevio.messenger.CallMessage
import ellevio.messenger.answeredInfo
import ellevio.messenger.toText
import ellevio.singletons.Clock
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.actionItem
import ellevio.ui.adapters.nameValueItem
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Item containing main call info
 */
internal class ConferenceSheetLambda1(
    private val canJoinToConference: Boolean,
    private val model: CallViewModel,
    private val callData: CallMessage.CalculatedInfo,
    private val thisDeviceId: String,
    private val fragment: CallDetailsFragment,
    private val context: Context,
    private val call: CallMessage,
    private val contact: AggregatedContact,
    @StringRes private val descriptionResId: Int,
    ) : (CardSheet) -> Unit {
    override fun invoke(sheet: CardSheet) {
        val contact = contact
        val fragment = fragment
        val avatarType = AvatarType.GROUP
        // The header always occupies slot 0. It is replaced in place when the sheet already has
        // items and appended otherwise, so calling this repeatedly does not stack headers.
        if (sheet.items.size > 0) {
            sheet.updateItem(0, CallDetailsHeaderItem(
                sheet, contact.account, contact.number.number, contact.name,
                fragment.getString(descriptionResId),
                avatarType, contact.account,
                contact.avatar, false, false
            ))
        } else {
            sheet.addItem(CallDetailsHeaderItem(
                sheet, contact.account, contact.number.number, contact.name,
                fragment.getString(descriptionResId), avatarType, contact.account,
                contact.avatar, false, false
            ))
        }
        // Counts the leading slots this pass has filled. For example, an earlier pass may have
        // shown the record action, giving 3 items. If the record type is now null, the count stays
        // 2 and the third item falls beyond it.
        var cardCount = 1
        // The status, duration and record rows are built only when joining is not possible.
        if (!canJoinToConference) {

            // Status text depends on whether this user has already joined
            val youAreJoined = model.youAreJoined(Injekt.get<ActiveCallStorage>())

            val time = Clock.formatCallTime(callData.startAt)
            // Display call duration
            var durationString = if (callData.duration != 0L) {
                Clock.formatDuration(callData.duration)
            } else {
                callData.answeredInfo(thisDeviceId, fragment.devices)
            }
            when {
                // The joined flag wraps the duration text in a status string. Otherwise the
                // duration text is shown as it is.
                youAreJoined -> durationString = context.getString(R.string.call_status_continue_joined, durationString)
                canJoinToConference -> durationString = context.getString(R.string.call_status_continue_can_join, durationString)
            }
            // Slot 1 is updated when it exists, and otherwise appended right after the header.
            if (1 < sheet.items.size) {
                sheet.updateItem(1, sheet.nameValueItem(durationString, time))
            } else {
                sheet.addItem(sheet.nameValueItem(durationString, time))
            }
            // Display button to listen to audio record
            cardCount = 2
            // The record action needs three things: a record type, permission on the fragment to
            // listen to records, and a call sid. If any is missing, slot 2 is not filled.
            if (callData.callRecord.type != null && fragment.canListenCallRecords && call.sid != null) {
                if (2 < sheet.items.size) {
                    sheet.updateItem(2, sheet.actionItem(callData.callRecord.type.toText(context), id = 1))
                } else {
                    sheet.addItem(sheet.actionItem(callData.callRecord.type.toText(context), id = 1))
                }
                cardCount = 3
            }
        }
        // Any items past cardCount are trimmed here, which keeps the sheet at 1, 2 or 3 items.
        sheet.trimItems(cardCount)
    }
}
