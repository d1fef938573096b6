package ellevio.messenger

import ellevio.api.myAccountAbonentId
import ellevio.config.BuildType
import ellevio.messenger.CallMessage.Cti.EventCallCreate
import ellevio.messenger.CallMessage.Cti.EventCallDestroy
import ellevio.messenger.CallMessage.Cti.EventConferenceMember
import ellevio.messenger.CallMessage.Cti.EventData
import ellevio.messenger.CallMessage.Cti.EventHeader
import ellevio.messenger.CallMessage.Cti.EventLinkCreate
import ellevio.messenger.CallMessage.Cti.EventName
import ellevio.messenger.CallMessage.Cti.EventVideoConferenceMember
import ellevio.messenger.CallMessage.Cti.MyCallCreateInfo
import ellevio.serialization.CallMessageCtiEventDataSerializer
import ellevio.serialization.json
import ellevio.singletons.Log

class CallMessage(
    sid: Long,
    stime: Long,
    payload: String,
    flags: MsgFlags
) : Message(
    sid, null, stime, MsgKind.CALL.value, flags, "", null, payload, null, null, null
) {

    class CalculatedInfo(
        val events: List<Pair<EventName, EventData>>,
        val currentState: MangoCallState,
        val duration: Long,
        val myLastConnection: MyCallCreateInfo?,
        val canJoin: Boolean,
        val clir: Clir,
        private val remoteNumberP2P: String?,
        val remoteCallId: Long?,
        private val conferenceInfo: EventConferenceInfo?,
        private val videoConferenceInfo: EventVideoConferenceInfo?,
        val callType: CallType,
        val outgoing: Boolean,
        val members: List<ConferenceMember>
    ) {
        val callId: Long? =
            when(callType) {
                CallType.CALL, CallType.ROOM, CallType.VIDEO_CALL -> myLastConnection?.eventCallId
                CallType.CONFERENCE -> conferenceInfo?.conferenceId
                CallType.VIDEO_CONFERENCE -> videoConferenceInfo?.videoConferenceId
            }
        val sessionId: String? = myLastConnection?.sessionId
        val anotherMemberPhone: String? =
            when(callType) {
                CallType.CALL, CallType.VIDEO_CALL, CallType.ROOM -> {
                    // With no usable remote number, a hidden own number resolves to myAccountId,
                    // otherwise to the caller from my connection.
                    remoteNumberP2P ?: when {
                        clir == Clir.MY -> myAccountId
                        else -> myLastConnection?.from?.number
                    }
                }
                CallType.CONFERENCE, CallType.VIDEO_CONFERENCE -> null
            }

        /**
         * Rooms are caught by the group number. Conferences are caught by their created info.
         */
        val isGroupCall get() = anotherMemberPhone == GROUP_CALL_NUMBER || conferenceInfo != null || videoConferenceInfo != null
    }

    enum class CallType {
        CALL, VIDEO_CALL, CONFERENCE, VIDEO_CONFERENCE, ROOM
    }

    enum class Clir {
        NONE,
        REMOTE,
        MY
    }

    companion object {
        const val GROUP_CALL_NUMBER: String = "conf@vks.sip.example"
    }

    /**
     * The payload is parsed once, on first access. Later changes to text are not reflected.
     */
    private var _data: CalculatedInfo? = null
    val data: CalculatedInfo
        get() {
            if (_data == null) {
                val events = getEventsData(Cti.CallMessagePayload.fromJsonString(text)?.data?.events)
                val myLastConnection = findMyLastConnection(events)
                val clir = getClir(myLastConnection)
                val remoteCallId = getRemoteCallId(myLastConnection, events)
                // A created event that fails to convert is treated as absent, so the call type
                // falls through to the next rule.
                val conferenceInfo = try {
                    findEvent(events, EventName.CONF_CREATED)
                        ?.second
                        ?.let { it as? EventCreatedDestroy }
                        ?.let { it.toInfo(remoteCallId) }
                } catch (_: Exception) {
                    null
                }
                val videoConferenceInfo = try {
                    findEvent(events, EventName.VIDEOCONF_CREATED)
                        ?.second
                        ?.let { it as? EventCreatedDestroy }
                        ?.let { it.toInfo(remoteCallId) }
                } catch (_: Exception) {
                    null
                }
                // Precedence matters here. Video conference beats conference, which beats a room
                // (the remote is the group number), and only then does the media type decide.
                val callType =
                    when {
                        videoConferenceInfo != null -> CallType.VIDEO_CONFERENCE
                        conferenceInfo != null -> CallType.CONFERENCE
                        myLastConnection?.remote?.number == GROUP_CALL_NUMBER -> CallType.ROOM
                        else -> when (myLastConnection?.type) {
                            MangoCallType.VIDEO -> CallType.VIDEO_CALL
                            MangoCallType.VOIP, null -> CallType.CALL
                        }
                    }
                val canJoin = getCanJoin(callType, events)
                val remoteNumberP2P = getRemoteNumberP2P(callType, clir, myLastConnection)
                // Without my own CALL_CREATE, a joinable call or a hidden own number is treated as
                // outgoing.
                val outgoing = myLastConnection?.isOutgoing ?: (canJoin || clir == Clir.MY)
                _data =
                    CalculatedInfo(
                        events = events,
                        currentState = getCurrentState(callType, myLastConnection, outgoing, events),
                        duration = getDuration(events),
                        myLastConnection = myLastConnection,
                        canJoin = canJoin,
                        remoteNumberP2P = remoteNumberP2P,
                        remoteCallId = remoteCallId,
                        clir = clir,
                        conferenceInfo = conferenceInfo,
                        videoConferenceInfo = videoConferenceInfo,
                        callType = callType,
                        outgoing = outgoing,
                        members = getMembers(callType, myLastConnection, events)
                    )
            }
            return _data!!
        }

    override fun getFlags(): MsgFlags {
        // The direction comes from the parsed payload, so reading flags triggers the full parse.
        return if (data.outgoing) MsgFlags(2) else MsgFlags()
    }

    private fun findEvent(events: List<Pair<EventName, EventData>>?, event: EventName): Pair<EventName, EventData>? {
        if (events == null) return null
        return when(event) {
            // Destroy events can repeat, so the latest one is used. Every other event type takes
            // its first occurrence.
            EventName.CALL_DESTROY, EventName.CONF_DESTROY, EventName.VIDEOCONF_DESTROY -> events.findLast { it.first == event }
            else -> events.find { it.first == event }
        }
    }

    private fun getEventsData(confEvents: Array<EventHeader>?): List<Pair<EventName, EventData>> {
        if (confEvents == null) return emptyList()
        return buildList {
            confEvents.forEach { header ->
                val eventData = EventName.byOrdinal(header.eventName)?.let { eventName ->
                    try {
                        json.decodeFromJsonElement(CallMessageCtiEventDataSerializer(eventName), header.data)
                    } catch (e: Exception) {
                        Log.w(EventData::class.java.name, e)
                        BuildType.devFeatures.logs.showValidationExceptions
                        null
                    }?.let { eventName to it }
                }
                if (eventData != null) add(eventData)
            }
        }.sortedBy { it.second.tm }
    }

    private fun getCurrentState(
        callType: CallType,
        eventCallCreate: MyCallCreateInfo?,
        outgoing: Boolean,
        events: List<Pair<EventName, EventData>>
    ): MangoCallState {
        val eventCallDestroy = eventCallCreate?.let { create ->
            events.findLast { it.first == EventName.CALL_DESTROY && it.second.sessionId == create.sessionId }?.second as? EventCallDestroy
        }
        val isEnded =
            when(callType) {
                CallType.CONFERENCE, CallType.ROOM -> findEvent(events, EventName.CONF_DESTROY) != null
                CallType.VIDEO_CONFERENCE, CallType.VIDEO_CALL -> findEvent(events, EventName.VIDEOCONF_DESTROY) != null
                CallType.CALL -> {
                    // Sessions that were created and not destroyed yet
                    val openSessions = mutableSetOf<String?>()
                    // Events are already sorted by time, so a destroy logged after its create
                    // closes that session. A destroy with no earlier create removes nothing. With
                    // no CALL_CREATE at all the set stays empty and the call counts as ended.
                    events.forEach { (name, eventData) ->
                        when(name) {
                            EventName.CALL_DESTROY -> openSessions.remove(eventData.sessionId)
                            EventName.CALL_CREATE -> openSessions.add(eventData.sessionId)
                            else -> {}
                        }
                    }
                    openSessions.isEmpty()
                }
            }
        // When no event maps to a call state, the call is reported as DISCONNECTED straight away,
        // skipping the missed or cancelled checks below. An ended call always starts from
        // DISCONNECTED and is then refined.
        val lastState = if (!isEnded) events.findLast { EventName.mangoStates[it.first] != null }?.let { EventName.mangoStates[it.first] } ?: return MangoCallState.DISCONNECTED else MangoCallState.DISCONNECTED
        // Ended calls read as DISCONNECTED only if my session was ever connected. Otherwise
        // outgoing calls and destroy reason 1122 read as CANCELLED, and anything else reads as
        // MISSED.
        return if (lastState != MangoCallState.DISCONNECTED) lastState
        else if (events.any { (eventCallCreate == null || it.second.sessionId == eventCallCreate.sessionId) && EventName.mangoStates[it.first] == MangoCallState.CONNECTED }) lastState
        else if (outgoing) MangoCallState.CANCELLED
        else if (eventCallDestroy?.destroyReason?.code == 1122) MangoCallState.CANCELLED
        else MangoCallState.MISSED
    }

    private fun getDuration(events: List<Pair<EventName, EventData>>): Long {
        var connectTime = 0L; var disconnectTime = 0L
        events.forEach { (n, data) ->
            when(EventName.mangoStates[n]) {
                // The duration runs from the first CONNECTED to the last DISCONNECTED. For
                // example, connected at 1000 and disconnected at 4000 gives 3000. It is 0 if there
                // was never a connect or the disconnect is not later.
                MangoCallState.CONNECTED -> if (connectTime == 0L) connectTime = data.tm
                MangoCallState.DISCONNECTED -> disconnectTime = data.tm
                else -> {}
            }
        }
        return if (connectTime != 0L && disconnectTime > connectTime) disconnectTime - connectTime else 0L
    }

    private fun getMembers(
        callType: CallType,
        eventCallCreate: MyCallCreateInfo?,
        events: List<Pair<EventName, EventData>>
    ): List<ConferenceMember> {
        // Keyed by phone number so that each member is listed once
        val membersByPhone = LinkedHashMap<String, ConferenceMember>()
        when(callType) {
            CallType.CALL, CallType.VIDEO_CALL, CallType.ROOM -> {
                // Point-to-point calls without my own connection have no members.
                val remote = (eventCallCreate ?: return emptyList()).remote
                membersByPhone[remote.number] = remote
            }
            CallType.VIDEO_CONFERENCE -> {
                events.filter { it.first == EventName.VIDEOCONF_MEMBER_JOIN || it.first == EventName.VIDEOCONF_MEMBER_CREATED }
                    .forEach { pair ->
                        val m = (pair.second as? EventVideoConferenceMember)?.member ?: return@forEach
                        val phone = m.numberValue ?: return@forEach
                        // The first join for a number wins, so a rejoin keeps the earlier display
                        // name. Members with no number are skipped.
                        if (!membersByPhone.containsKey(phone)) {
                            membersByPhone[phone] = ConferenceMember(phone, m.displayName, m.abonentId)
                        }
                    }
            }
            CallType.CONFERENCE -> {
                events.filter { it.first == EventName.CONF_MEMBER_JOIN }
                    .forEach { pair ->
                        val m = (pair.second as? EventConferenceMember)?.member ?: return@forEach
                        val phone = m.numberValue ?: return@forEach
                        if (!membersByPhone.containsKey(phone)) {
                            membersByPhone[phone] = ConferenceMember(phone, m.displayName, m.abonentId)
                        }
                    }
            }
        }
        return membersByPhone.map { it.value }
    }

    private fun getClir(myLastConnection: MyCallCreateInfo?): Clir {
        return if (myLastConnection == null) Clir.NONE
        else if (myLastConnection.to.number != "anonymous") Clir.NONE
        else if (myLastConnection.isOutgoing) Clir.MY
        else Clir.REMOTE
    }

    /**
     * A link joins two call ids, and the one returned is the side that is not my own call. It
     * applies only when the link belongs to my session.
     */
    private fun getRemoteCallId(eventCreate: MyCallCreateInfo?, events: List<Pair<EventName, EventData>>): Long? {
        val eventLinkCreate = (findEvent(events, EventName.LINK_CREATE)?.second) as? EventLinkCreate
        return if (eventCreate == null || eventLinkCreate == null) null
        else if (eventCreate.sessionId != eventLinkCreate.sessionId) null
        else if (eventCreate.eventCallId == eventLinkCreate.eventCallIdLeft) eventLinkCreate.eventCallIdRight
        else eventLinkCreate.eventCallIdLeft
    }

    private fun getRemoteNumberP2P(
        callType: CallType,
        clir: Clir,
        eventCreate: MyCallCreateInfo?
    ): String? = when(callType) {
        // A hidden remote number is not exposed.
        CallType.VIDEO_CALL, CallType.ROOM, CallType.CALL -> if (clir == Clir.REMOTE) null else eventCreate?.remote?.number
        CallType.VIDEO_CONFERENCE, CallType.CONFERENCE -> null
    }

    private fun getCanJoin(callType: CallType, events: List<Pair<EventName, EventData>>): Boolean {
        return when(callType) {
            // Rooms use conference events too. A call is joinable only while a CONF_CREATE exists
            // and no CONF_DESTROY has followed.
            CallType.CONFERENCE, CallType.ROOM -> findEvent(events, EventName.CONF_CREATE) != null && findEvent(events, EventName.CONF_DESTROY) == null
            CallType.VIDEO_CONFERENCE, CallType.VIDEO_CALL, CallType.CALL -> false
        }
    }

    private fun findMyLastConnection(events: List<Pair<EventName, EventData>>): MyCallCreateInfo? {
        val myLastCallCreate = try {
            // The match is the latest CALL_CREATE whose local party is my account. Any failure is
            // logged and yields no connection.
            events.findLast { it.first == EventName.CALL_CREATE && (it.second as? EventCallCreate)?.localParty?.abonentId == myAccountAbonentId }
        } catch (e: Exception) {
            Log.w(Pair::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }
        return (myLastCallCreate?.second as? EventCallCreate)?.let {
            try {
                MyCallCreateInfo(eventCallCreate = it, events = events)
            } catch (e: Exception) {
                Log.w(MyCallCreateInfo::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }
    }

}
