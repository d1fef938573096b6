/*
 * Renders a single item in slot 0 that holds conference state: the start time, the running
 * duration, whether this user has joined, and a join action. Its label and icon are picked by call
 * type. The item is updated in place when the sheet already has one and added otherwise. No
 * trimming is done, so any later slots are left as they are.
 */
package com.pelmebex.talker.main.details.call

import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallViewModel
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallMessage
import ellevio.singletons.Clock
import ellevio.ui.adapters.CardSheet
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Item containing conference state info and button to join/leave conference
 */
internal class ConferenceSheetLambda3(
    val callData: CallMessage.CalculatedInfo,
    val model: CallViewModel,
    val fragment: CallDetailsFragment,
    ) : (CardSheet) -> Unit {
    override fun invoke(sheet: CardSheet) {

        // Display duration of conference in progress
        val durationString = if (callData.duration != 0L) {
            Clock.formatDuration(callData.duration)
        } else {
            ""
        }

        // Only VIDEO_CONFERENCE gets the video label and icon. Every other call type falls back to
        // the audio conference text and the calls icon.
        val actionTextResId = if (model.callType == CallMessage.CallType.VIDEO_CONFERENCE)
            R.string.video_conferences_join else R.string.conferences_join
        val iconResId = if (model.callType == CallMessage.CallType.VIDEO_CONFERENCE)
            R.drawable.settings_icon_videocalls else R.drawable.settings_icon_calls

        // The joined state is read from the injected ActiveCallStorage on each invocation and
        // passed to the item, so it tracks the current call state.
        val youAreJoined = model.youAreJoined(Injekt.get<ActiveCallStorage>())
        if (sheet.items.size > 0) {
            sheet.updateItem(0, ActiveConferenceCardSheetItem(
                sheet, iconResId,
                youAreJoined, callData.startAt,
                durationString, fragment.getString(actionTextResId)
            ))
        } else {
            sheet.addItem(ActiveConferenceCardSheetItem(
                sheet, iconResId,
                youAreJoined, callData.startAt,
                durationString, fragment.getString(actionTextResId)
            ))
        }
    }
}
