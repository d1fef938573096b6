/*
 * Turns a VideoSessionMessage into the texts, icons and flags that a call-history row and its
 * details screen show. All values are computed once at construction, except the getters
 * detailsDuration and statusIconResId. Most of them branch on the user's own member state and on
 * whether the session can still be joined.
 */
package com.pelmebex.talker.main.master.calls

import android.content.Context

import com.pelmebex.talker.App
import com.pelmebex.talker.R

import ellevio.api.myAccount
import ellevio.messenger.CallMessage
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.VideoSessionMessage
import ellevio.singletons.Clock

/**
 * Construction throws if the message has no sid, because the sid is asserted non-null before it is
 * passed to CallViewModel.
 */
class VideoCallModel(
    context: Context,
    val message: VideoSessionMessage,
    deviceStorage: UserDeviceStorage,
    thisDeviceId: String
) : CallViewModel(CallMessage.CallType.VIDEO_CONFERENCE, message.sid!!, message.data.startedAt, message.data.wasMissedAndRecalled) {

    override val canJoin = message.data.canConnect
    /**
     * The call is missed only while the user is still INVITED and the message is not flagged as
     * missed and then recalled.
     */
    override val isMissed =
        !wasMissedAndRecalled && message.data.myState == VideoSessionMessage.CalculatedInfo.MemberState.INVITED

    /**
     * Empty unless the user is ONLINE and someone answered. An answer from another account gives
     * the other-user text, and an answer on this device or with no device gives empty. Otherwise
     * the device is found by globalId, ignoring case, and its model is shown if non-blank, or a
     * generic other-device text if not.
     */
    override val answeredInfo: String = when {
        message.data.myState !in setOf(VideoSessionMessage.CalculatedInfo.MemberState.ONLINE) ->
            ""
        message.data.answeredByAccount == null && message.data.answeredByDevice == null -> ""
        message.data.answeredByAccount != myAccount && message.data.answeredByAccount != null -> {
            App.resources.getString(R.string.call_info_other_user)
        }
        message.data.answeredByDevice == null || message.data.answeredByDevice == thisDeviceId -> {
            ""
        }
        else -> {
            val devices = deviceStorage.devices()
            devices
                ?.firstOrNull { it.globalId.equals(message.data.answeredByDevice, true) }
                ?.takeIf { it.model.isNotBlank() }
                ?.let { App.resources.getString(R.string.call_info_device, it.model) }
                ?: App.resources.getString(R.string.call_info_other_device)
        }
    }

    override val topic: String = message.data.topic

    /**
     * INVITED reads as missed whether or not the session is joinable. Otherwise a closed session
     * reads as ended, and a joinable one reads as joined when ONLINE and as continue for any other
     * state.
     */
    override val listDescription: String = context.getString(
        when {
            !canJoin -> {
                when (message.data.myState) {
                    VideoSessionMessage.CalculatedInfo.MemberState.INVITED -> R.string.recent_call_missed
                    else -> R.string.videocall_status_ended
                }
            }
            else -> {
                when (message.data.myState) {
                    VideoSessionMessage.CalculatedInfo.MemberState.INVITED -> {
                        R.string.recent_call_missed
                    }

                    VideoSessionMessage.CalculatedInfo.MemberState.ONLINE ->
                        R.string.conference_joined
                    else -> {
                        R.string.conference_continue
                    }
                }
            }
        }
    )

    override val detailsStartAt: String =
        Clock.formatCallTS(Clock.CallTimeStampFormat.CALL_DETAILS, startAt, null)

    override val detailsDescription: String = run {
        val onlineCount =
            message.data.members.count { it.state == VideoSessionMessage.CalculatedInfo.MemberState.ONLINE }
        // With 5 members, 2 of them ONLINE, a joinable session picks the plural form by 5 and
        // formats it with 5 and 2, while a closed session shows only the member count.
        if (canJoin) {
            context.resources.getQuantityString(
                R.plurals.vks_members_count,
                message.data.members.size,
                message.data.members.size,
                onlineCount
            )
        } else {
            context.resources.getQuantityString(R.plurals.chat_members_count, message.data.members.size, message.data.members.size)
        }
    }

    override val detailsDuration: String
        get() {
            return "$listDescription, ${Clock.formatDuration(message.data.durationSeconds())}"
        }

    // The duration is only shown once the session has ended
    override val listTimestamp: String = Clock.formatCallTS(
        Clock.CallTimeStampFormat.CALL_LIST,
        startAt,
        message.data.durationSeconds().takeIf { message.data.endedAt != null }
    )

    /**
     * Unlike listDescription, a closed session shows the inactive icon even when the user is
     * INVITED.
     */
    override val statusIconResId get() = when {
        !canJoin -> R.drawable.icon_videoconference_inactive

        message.data.myState == VideoSessionMessage.CalculatedInfo.MemberState.INVITED -> {
            R.drawable.icon_videoconference_missed
        }
        else -> R.drawable.icon_videoconference
    }

    val buttonTextResId = if (message.data.myState == VideoSessionMessage.CalculatedInfo.MemberState.ONLINE) {
        R.string.vks_return_to_call
    } else {
        R.string.conferences_join
    }

    override val youAreJoined: Boolean = message.data.myState == VideoSessionMessage.CalculatedInfo.MemberState.ONLINE
    /**
     * Any record, in any state, marks the entry as recorded.
     */
    override val record: CallMessage.RecordType? = if (message.data.records.isNotEmpty()) CallMessage.RecordType.RECORD else null

    /**
     * Only the newest record counts: its startedAt is returned while it is STARTED, and null is
     * returned otherwise, including when there are no records.
     */
    override val recordingSince: Long? = run {
        val item = message.data.records.lastOrNull()
        if (item?.state == VideoSessionMessage.CalculatedInfo.Record.State.STARTED) {
            item.startedAt
        } else {
            null
        }
    }
}
