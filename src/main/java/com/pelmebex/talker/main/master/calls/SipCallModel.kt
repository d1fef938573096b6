/*
 * Turns one call history message into the values a call list row and its details screen show:
 * icon, topic, description, timestamps, duration and who answered. The first init block works out
 * the answered-by text. The property initializers then derive the icon, timestamps and missed flag
 * from the message data. The final init block calls update, which fills the topic and descriptions
 * and checks whether an active call with the same session is connected. update can be called again
 * with a fresh AggregatedBook and ActiveCallStorage to refresh those mutable fields, while the
 * getters read message.data on every access.
 */
package com.pelmebex.talker.main.master.calls

import android.content.Context
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.api.myAccount
import ellevio.api.myAccountAbonentId
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.CallMessage
import ellevio.messenger.CallMessage.MangoCallState
import ellevio.messenger.FullName
import ellevio.messenger.UserDeviceStorage
import ellevio.settings
import ellevio.singletons.Clock
import ellevio.singletons.Clock.CallTimeStampFormat
import ellevio.utils.somethingToDisplayNumber
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The constructor passes message.sid with !!, so a message without a sid throws here; context,
 * aggregatedBook and deviceStorage are used only during construction and are not kept as
 * properties.
 */
class SipCallModel(
    context: Context,
    val message: CallMessage,
    aggregatedBook: AggregatedBook,
    deviceStorage: UserDeviceStorage,
    thisDeviceId: String
) : CallViewModel(message.data.callType, message.sid!!, message.data.startAt, message.data.wasMissedAndRecalled) {

    // Who answered an incoming call: another user or another of your devices; empty otherwise
    override val answeredInfo : String

    /**
     * Runs before every initializer below it, so answeredInfo is already set when getDescription
     * reads it through update.
     */
    init {
        val data = message.data
        // Only incoming calls in CONNECTED, DISCONNECTED or MISSED state with a known answerer get
        // text; outgoing, cancelled or appeared calls, and calls with neither answeredByAccount
        // nor answeredByDevice, yield an empty string.
        answeredInfo = if (!data.outgoing &&
            data.currentState.let { it in setOf (CallMessage.MangoCallState.CONNECTED,
                                                CallMessage.MangoCallState.DISCONNECTED,
                                                CallMessage.MangoCallState.MISSED)} &&
            (data.answeredByAccount != null || data.answeredByDevice != null)) {
            val answeredDeviceIdByAccount = data.answeredByAccount != null
            val yourDeviceIdByAccount = message.data.answeredByAccount == myAccount
            // The call counts as answered on one of your devices when your account answered, or
            // when only a device id is known; any other answering account gives the other-user
            // text.
            if (yourDeviceIdByAccount || !answeredDeviceIdByAccount && data.answeredByDevice != null) {
                // your device
                if (data.answeredByDevice != null && data.answeredByDevice != thisDeviceId) {
                    // another your device
                    val answeredDevice = deviceStorage.devices()?.find{it.globalId.equals(data.answeredByDevice, ignoreCase = true)}
                    // The device id match ignores case; a device that is not found, or one with a
                    // blank model, gets the generic other-device text instead of the model name.
                    if (answeredDevice == null || answeredDevice.model.isBlank())
                        App.resources.getString(R.string.call_info_other_device)
                    else
                        App.resources.getString(R.string.call_info_device, answeredDevice.model)
                } else
                    "" // call answered by your device
            } else
                App.resources.getString(R.string.call_info_other_user)
        } else ""
    }

    /**
     * Chosen once at construction from callType and the state getter; for calls and video calls,
     * outgoing is checked before missed, so an outgoing call never gets the missed icon.
     */
    override val statusIconResId = when (callType) {
        CallMessage.CallType.CALL -> when {
            message.data.outgoing -> R.drawable.chat_list_outgoing_call
            state == MangoCallState.MISSED -> R.drawable.chat_list_incoming_call_missed
            else -> R.drawable.chat_list_incoming_call
        }

        CallMessage.CallType.ROOM -> when {
            message.data.outgoing || state != MangoCallState.MISSED -> R.drawable.call_conference_in
            else -> R.drawable.call_conference_missed
        }

        CallMessage.CallType.VIDEO_CALL -> when {
            message.data.outgoing -> R.drawable.icon_chatlist_video_out
            state == MangoCallState.MISSED -> R.drawable.icon_chatlist_video_missed
            else -> R.drawable.icon_chatlist_video_in
        }

        CallMessage.CallType.CONFERENCE -> when {
            // A conference that can still be joined, or is APPEARED or CONNECTED, shows the
            // continued-call icon whatever its direction; otherwise an outgoing or not-missed call
            // gets the plain conference icon.
            !message.data.canJoinToConference && !setOf(MangoCallState.APPEARED, MangoCallState.CONNECTED).contains(state) ->
                if (message.data.outgoing || state != MangoCallState.MISSED) R.drawable.call_conference_in
                else R.drawable.call_conference_missed
            else -> R.drawable.chat_list_continued_call;
        }

        CallMessage.CallType.VIDEO_CONFERENCE -> when {
            !message.data.canJoinToConference && !setOf(MangoCallState.APPEARED, MangoCallState.CONNECTED).contains(state) ->
            when {
                message.data.outgoing -> R.drawable.icon_chatlist_video_out
                state == MangoCallState.MISSED -> R.drawable.icon_chatlist_video_missed
                else -> R.drawable.icon_chatlist_video_in
            }
            else -> R.drawable.chat_list_continued_call;
        }
    }

    override val recordingSince: Long? = null
    override val record = message.data.callRecord.type
    /**
     * message.data.duration must not be null or this throws; a zero or negative duration is passed
     * to the formatter as null.
     */
    override val listTimestamp = Clock.formatCallTS(CallTimeStampFormat.CALL_LIST, startAt, if (message.data.duration!!<=0) null else message.data.duration)
    /**
     * Joinable conferences get a null start time on the details screen; every other type formats
     * startAt.
     */
    override val detailsStartAt = when (callType) {
        CallMessage.CallType.CALL,CallMessage.CallType.VIDEO_CALL, CallMessage.CallType.ROOM -> {
            Clock.formatCallTS(CallTimeStampFormat.CALL_DETAILS, startAt, null)
        }
        CallMessage.CallType.CONFERENCE,CallMessage.CallType.VIDEO_CONFERENCE -> {
            if (message.data.canJoinToConference) null else Clock.formatCallTS(CallTimeStampFormat.CALL_DETAILS, startAt, null)
        }
    }

    /**
     * A getter, so it is recomputed from the current message data on each read; a disconnected
     * conference names its kind instead of its direction.
     */
    private val statusTextResId  get() = when (callType) {
                CallMessage.CallType.CALL,CallMessage.CallType.VIDEO_CALL, CallMessage.CallType.ROOM ->
                    when (message.data.currentState) {
                        MangoCallState.CANCELLED -> R.string.call_service_cancelled
                        MangoCallState.MISSED -> R.string.call_service_missed
                        MangoCallState.DISCONNECTED, MangoCallState.APPEARED, MangoCallState.CONNECTED ->
                            if (message.data.outgoing) R.string.call_service_outgoing else R.string.call_service_incoming
                    }
                CallMessage.CallType.CONFERENCE ->
                    if (message.data.canJoinToConference)
                        R.string.call_status_continue
                    else
                        when (message.data.currentState) {
                            MangoCallState.CANCELLED -> R.string.call_service_cancelled
                            MangoCallState.MISSED -> R.string.call_service_missed
                            MangoCallState.DISCONNECTED -> R.string.conference
                            MangoCallState.APPEARED, MangoCallState.CONNECTED -> R.string.call_status_continue
                        }
                CallMessage.CallType.VIDEO_CONFERENCE ->
                    if (message.data.canJoinToConference)
                        R.string.call_status_continue
                    else
                        when (message.data.currentState) {
                            MangoCallState.CANCELLED -> R.string.call_service_cancelled
                            MangoCallState.MISSED -> R.string.call_service_missed
                            MangoCallState.DISCONNECTED -> R.string.message_videocall
                            MangoCallState.APPEARED, MangoCallState.CONNECTED -> R.string.call_status_continue
                        }
            }

    /**
     * Set only by update and empty until the final init block runs it.
     */
    override var listDescription = ""
        private set
    override var detailsDescription = ""
        private set
    override var topic = ""
        private set

    val clir get() = message.data.clir

    val outgoing get() = message.data.outgoing

    override val canJoin = message.data.canJoinToConference
    /**
     * True only if ActiveCallStorage held a connected call with this message's sessionId at the
     * last update.
     */
    override var youAreJoined = false
        private set

    val sessionId get() = message.data.sessionId

    /**
     * These ids read as -1L when absent, rather than null.
     */
    val switchId get() = message.data.switchId ?: -1L

    val contextId get() = message.data.contextId ?: -1L

    val callIdLeft get() = message.data.callIdLeft ?: -1L

    val callIdRight get() = message.data.callIdRight ?: -1L

    val audioConferenceId get() = message.data.audioConferenceId ?: -1L

    val state get() = message.data.currentState

    override val detailsDuration
        get() = when (callType) {
            CallMessage.CallType.ROOM,CallMessage.CallType.CALL,CallMessage.CallType.VIDEO_CALL -> {
                // A positive stored duration wins; otherwise Clock.utc() / 1000 minus startAt is
                // used, clamped at zero. Example: duration 0 with Clock.utc() / 1000 equal to
                // startAt + 75 gives 75; a result of zero gives null.
                val callDuration = message.data.duration!!.takeIf { it > 0 } ?: maxOf(0, (Clock.utc() / 1000) - message.data.startAt)
                if (callDuration==0L) null else Clock.formatDuration(callDuration)
            }
            CallMessage.CallType.CONFERENCE,CallMessage.CallType.VIDEO_CONFERENCE -> {
                // Joinable conferences get null; other conferences pass the stored duration to the
                // formatter as is.
                if (message.data.canJoinToConference) null else Clock.formatDuration(message.data.duration)
            }
        }

    /**
     * A missed call that was later recalled does not count as missed.
     */
    override val isMissed = state == MangoCallState.MISSED &&  !wasMissedAndRecalled

    /**
     * Empty when there is no remote number, which getDescription treats as nothing to show.
     */
    val displayNumberP2P = message.data.remoteNumberP2P?.somethingToDisplayNumber()?:""

    private fun getDescription(context: Context, name: String): String {
        // Rooms are always described by the remote number; after that, any answered-by text
        // replaces the status line.
        if (callType == CallMessage.CallType.ROOM) return displayNumberP2P
        if (answeredInfo.length>0) return answeredInfo

        var statusResId = statusTextResId
        // Maps the generic call-status strings to their recent-call forms; the conference,
        // continue and video-call strings pass through unchanged.
        when (statusResId) {
            R.string.call_service_cancelled -> statusResId = R.string.recent_call_cancelled
            R.string.call_service_outgoing -> statusResId = R.string.recent_call_outgoing
            R.string.call_service_incoming -> statusResId = R.string.recent_call_incoming
            R.string.call_service_missed -> statusResId = R.string.recent_call_missed
        }
        // Voicemail wins; otherwise the remote number replaces the status when it is non-empty,
        // differs from the topic passed as name, and the call is not a video call.
        val statusText = if (record == CallMessage.RecordType.VOICE_MAIL)
            context.getString(R.string.recent_calls_voice_mail)
        else 
            if ((this.callType != CallMessage.CallType.VIDEO_CALL) && (name != displayNumberP2P) && (displayNumberP2P.isNotEmpty()))
                displayNumberP2P
            else
                context.getString(statusResId)

        // The time suffix is appended even when statusText is the number. Example: Clock.utc() -
        // startAt of 5,400,000 gives 90 minutes, so the hours plural is used with 1; a negative
        // difference uses the zero-minute form, and a day or more adds nothing.
        if (statusResId == R.string.recent_call_missed) {
            val minutes = ((Clock.utc() - startAt) / 60000).toInt()
            val timeText = when {
                minutes<0 -> context.resources.getQuantityString(R.plurals.missed_call_minutes_ago, 0,0)
                minutes < 60 -> context.resources.getQuantityString(R.plurals.missed_call_minutes_ago, minutes, minutes)
                minutes < 24*60 -> context.resources.getQuantityString(R.plurals.missed_call_hours_ago, minutes/60, minutes/60)
                else -> ""
            }
            return statusText + timeText
        }
        return statusText
    }

    /**
     * Builds the call title: for calls and rooms, the hidden-number text when clir is REMOTE,
     * otherwise names looked up in aggregatedBook within the message's contextId.
     */
    private fun getTopic(context: Context, aggregatedBook: AggregatedBook) = when (callType) {

        CallMessage.CallType.CALL, CallMessage.CallType.VIDEO_CALL -> if (message.data.clir == CallMessage.Clir.REMOTE)
            App.resources.getString(R.string.call_info_hidden_number)
        else {
            // Only the first member names a one-to-one call; with no members the topic is a
            // question mark.
            message.data.members.firstOrNull()?.let {
                aggregatedBook.findByAbonentId(it,message.data.contextId).name.toString()
            } ?:"?"
        }

        CallMessage.CallType.ROOM -> if (message.data.clir == CallMessage.Clir.REMOTE)
            App.resources.getString(R.string.call_info_hidden_number)
        else {
            // Looks the room up by its displayed number, passing a default contact built from that
            // same number.
            aggregatedBook.find(displayNumberP2P, message.data.contextId,
                AggregatedContact.defaultBy(displayNumberP2P), false).name.toString()
        }

        CallMessage.CallType.CONFERENCE, CallMessage.CallType.VIDEO_CONFERENCE -> {
            val YOU = FullName(App.instance.getString(R.string.chat_list_you))
            // Your own abonent id becomes the localized "you" label instead of being looked up.
            val names = message.data.members.map { member ->
                if (member.abonentId != myAccountAbonentId) {
                    aggregatedBook.findByAbonentId(member,message.data.contextId).name
                } else {
                    YOU
                }
            }
            val sortByFirstName = settings.sortByFirstName
            // Names are sorted with FullName.compareTo using the first-name sorting setting, and
            // joinToString stops after 100 names, appending its truncation marker.
            when {
                names.isEmpty() -> context.getString(R.string.conference_no_members)
                else -> names.sortedWith(Comparator { name1, name2 ->
                    name1.compareTo(name2, sortByFirstName)
                })
                    .joinToString(limit = 100) { it.toString() }
            }
        }
    }

    /**
     * Refreshes the mutable fields; the topic must be computed before the descriptions because
     * getDescription compares it against the remote number.
     */
    fun update(context: Context,aggregatedBook: AggregatedBook,activeCallStorage:ActiveCallStorage) {
        // A message without a sessionId never counts as joined.
        val activeCallWithThisSession = message.data.sessionId?.let {
            activeCallStorage.callBySessionId(it)
        }
        youAreJoined =  activeCallWithThisSession?.isConnected()?:false
        topic = getTopic(context, aggregatedBook)
        listDescription = getDescription(context, topic)
        // The details text always mirrors the list text.
        detailsDescription = listDescription
    }

    /**
     * Placed last so every property above is initialized before update reads it; Injekt.get()
     * resolves ActiveCallStorage from the parameter type.
     */
    init {
        update(context,aggregatedBook,Injekt.get())
    }

}
