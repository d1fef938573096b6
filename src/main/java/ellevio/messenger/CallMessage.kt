/*
 * Turns the JSON payload of a call message into a computed summary of the call. The data getter
 * parses the payload into JsonPayload, decodes each event header with a serializer chosen by its
 * event name, and sorts the events by time. It then finds the last call-create event whose local
 * party is the current account; wrapped as MyCallCreateInfo, that event drives the call type,
 * direction, state, duration, members and ids. The result is cached in _data on first access, so
 * flags, statusText, text and currentState all reuse one parse. Cti holds the wire model of the
 * events, and EventName.mangoStates maps events to MangoCallState values.
 */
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
import android.util.Base64
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import java.nio.charset.Charset
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.utils.takeIfNotEmpty
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.JsonElement
import ellevio.classes.EnumCompanion

/**
 * A message of kind CALL whose display text and outgoing flag come from the JSON payload rather
 * than from the constructor arguments; the other Message fields are passed as fixed empty or null
 * values.
 */
class CallMessage(
    sid: Long,
    stime: Long,
    payload: String?,
    flags: MsgFlags
) : Message(
    sid, null, stime, MsgKind.CALL.value, flags, "", null, payload, null, null, null
) {

    /**
     * Chosen in MyCallCreateInfo from the remote party type and number; data falls back to CALL
     * when no own call-create event is found.
     */
    enum class CallType {
        CALL, VIDEO_CALL, CONFERENCE, VIDEO_CONFERENCE, ROOM
    }

    /**
     * Caller-id hiding as computed by getClir: NONE when the from number is not "anonymous", MY
     * when the hidden call is our outgoing one, REMOTE when an incoming caller is hidden.
     */
    enum class Clir {
        NONE,
        REMOTE,
        MY
    }

    companion object {
        const val GROUP_CALL_NUMBER: String = "conf@vks.sip.example"
    }

    /**
     * Cache for data: filled on the first read and returned as is afterwards; nothing in this
     * class clears it.
     */
    private var _data: CalculatedInfo? = null

    /**
     * Ignores the flags given to the constructor and reports only OUTGOING or no flags from the
     * parsed data, so the first read of it parses the payload.
     */
    override val flags: MsgFlags get() {
        return if (data.outgoing) MsgFlags(MsgFlags.OUTGOING) else MsgFlags()
    }

    /**
     * Destroy events are looked up from the end, so the last teardown wins; every other event is
     * looked up from the start, and a null list yields null. Example: two CONF_DESTROY events at
     * tm 10 and 20 return the one at 20.
     */
    private fun findEvent(events: List<Pair<EventName, EventData>>?, event: EventName): Pair<EventName, EventData>? {
        if (events == null) return null
        return when(event) {
            EventName.CALL_DESTROY, EventName.CONF_DESTROY, EventName.VIDEOCONF_DESTROY -> events.findLast { it.first == event }
            else -> events.find { it.first == event }
        }
    }

    /**
     * Drops headers whose name is not a known wire name and headers whose data fails to decode
     * (logged as a warning), then sorts by tm. The sort is stable, so events with equal tm keep
     * their payload order, which the first and last lookups in this class depend on.
     */
    private fun getEventsData(confEvents: Array<EventHeader>?): List<Pair<EventName, EventData>> {
        if (confEvents == null) return emptyList()
        return buildList {
            confEvents.forEach { header ->
                val eventData = EventName.byOrdinal(header.eventName)?.let { eventName ->
                    try {
                        // The event name is passed to the serializer so that it can choose how to
                        // read Data.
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

    /**
     * Derives the final state in three steps: whether the call has ended, then the last event that
     * carries a state, then a fallback to MISSED or CANCELLED when no connection was ever made.
     */
    private fun getCurrentState(
        callType: CallType,
        eventCallCreate: MyCallCreateInfo?,
        outgoing: Boolean,
        events: List<Pair<EventName, EventData>>
    ): MangoCallState {
        // Our own teardown is the last CALL_DESTROY with the same session as our call-create; its
        // reason code decides between CANCELLED and MISSED below.
        val eventCallDestroy = eventCallCreate?.let { create ->
            events.findLast { it.first == EventName.CALL_DESTROY && it.second.sessionId == create.sessionId }?.second as? EventCallDestroy
        }
        val isEnded =
            when(callType) {
                // Conferences and rooms count as ended once a CONF_DESTROY has arrived; video
                // calls and video conferences once a VIDEOCONF_DESTROY has arrived.
                CallType.CONFERENCE, CallType.ROOM -> findEvent(events, EventName.CONF_DESTROY) != null
                CallType.VIDEO_CONFERENCE, CallType.VIDEO_CALL -> findEvent(events, EventName.VIDEOCONF_DESTROY) != null
                // A plain call is ended when every created session has been destroyed again.
                // Example: create s1, create s2, destroy s1 leaves {s2}, so the call is still
                // open; a later destroy of s2 empties the set. An empty event list also gives an
                // empty set, so it counts as ended.
                CallType.CALL -> {
                    // Sessions that were created and not destroyed yet
                    val openSessions = mutableSetOf<String?>()
                    events.forEach { (name, eventData) ->
                        when(name) {
                            // Removing a session that was never created changes nothing, and a
                            // repeated create of one session is stored once, so a single destroy
                            // closes it.
                            EventName.CALL_DESTROY -> openSessions.remove(eventData.sessionId)
                            EventName.CALL_CREATE -> openSessions.add(eventData.sessionId)
                            else -> {}
                        }
                    }
                    openSessions.isEmpty()
                }
            }
        // While the call is not ended, the state is that of the last event listed in mangoStates;
        // with no such event the function returns DISCONNECTED right here and skips the missed and
        // cancelled checks. An ended call always starts from DISCONNECTED.
        val lastState = if (!isEnded) events.findLast { EventName.mangoStates[it.first] != null }?.let { EventName.mangoStates[it.first] } ?: return MangoCallState.DISCONNECTED else MangoCallState.DISCONNECTED
        // A state other than DISCONNECTED is returned as is. A DISCONNECTED call stays
        // DISCONNECTED if it had a CONNECTED event in our session, or in any session when we have
        // no create. Otherwise an outgoing call is CANCELLED, and an incoming one is CANCELLED
        // when our destroy reason code is 1122 and MISSED in every other case. Example: incoming
        // create, then destroy with code 0 and no link, gives MISSED.
        return if (lastState != MangoCallState.DISCONNECTED) lastState
        else if (events.any { (eventCallCreate == null || it.second.sessionId == eventCallCreate.sessionId) && EventName.mangoStates[it.first] == MangoCallState.CONNECTED }) lastState
        else if (outgoing) MangoCallState.CANCELLED
        else if (eventCallDestroy?.destroyReason?.code == 1122) MangoCallState.CANCELLED
        else MangoCallState.MISSED
    }

    /**
     * Duration is the span from the first CONNECTED event to the last DISCONNECTED event, in the
     * units of tm. Example: LINK_CREATE at 100, CONF_MEMBER_JOIN at 120 and CALL_DESTROY at 160
     * give 60. A tm of 0 cannot mark a connection, because 0 means not yet seen, and a disconnect
     * that is not after the connect gives 0.
     */
    private fun getDuration(events: List<Pair<EventName, EventData>>): Long {
        var connectTime = 0L; var disconnectTime = 0L
        events.forEach { (n, data) ->
            when(EventName.mangoStates[n]) {
                MangoCallState.CONNECTED -> if (connectTime == 0L) connectTime = data.tm
                MangoCallState.DISCONNECTED -> disconnectTime = data.tm
                else -> {}
            }
        }
        return if (connectTime != 0L && disconnectTime > connectTime) disconnectTime - connectTime else 0L
    }

    /**
     * Builds the participant list in first-seen order. For two-party calls and rooms it holds only
     * the remote side of our call-create, and it is empty when we have none. For conferences it
     * holds one entry per distinct number taken from join events.
     */
    private fun getMembers(
        callType: CallType,
        eventCallCreate: MyCallCreateInfo?,
        events: List<Pair<EventName, EventData>>
    ): List<ConferenceMember> {
        // Keyed by phone number so that each member is listed once
        val membersByPhone = LinkedHashMap<String, ConferenceMember>()
        when(callType) {
            CallType.CALL, CallType.VIDEO_CALL, CallType.ROOM -> {
                val remote = (eventCallCreate ?: return emptyList()).remote
                membersByPhone[remote.number] = remote
            }
            CallType.VIDEO_CONFERENCE -> {
                // Both created and joined video members count; because the events are already
                // sorted by tm, the earliest event for a number decides its name and abonent id.
                events.filter { it.first == EventName.VIDEOCONF_MEMBER_JOIN || it.first == EventName.VIDEOCONF_MEMBER_CREATED }
                    .forEach { pair ->
                        val m = (pair.second as? EventVideoConferenceMember)?.member ?: return@forEach
                        // numberValue falls back to an empty string, so members with no number at
                        // all share the key "" and only the first of them is kept.
                        val phone = m.numberValue ?: return@forEach
                        if (!membersByPhone.containsKey(phone)) {
                            membersByPhone[phone] = ConferenceMember(phone, m.displayName, m.abonentId)
                        }
                    }
            }
            CallType.CONFERENCE -> {
                // Audio conferences use only joins; leave and destroy events remove no one, so the
                // list holds everyone who ever joined.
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

    /**
     * Only a from number equal to "anonymous" counts as hidden; the direction of our own call then
     * tells whose number was hidden.
     */
    private fun getClir(myLastConnection: MyCallCreateInfo?): Clir {
        return if (myLastConnection == null) Clir.NONE
        else if (myLastConnection.from.number != "anonymous") Clir.NONE
        else if (myLastConnection.isOutgoing) Clir.MY
        else Clir.REMOTE
    }

    /**
     * Uses the first LINK_CREATE and returns the call id of the other leg. It is null without our
     * create, without a link, or when the link belongs to another session. Example: our call id 5
     * with link left 5 and right 9 gives 9; if our id matches neither side, the left id is
     * returned.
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
        // The number is withheld when the remote side hid it; conferences have no single remote
        // number.
        CallType.VIDEO_CALL, CallType.ROOM, CallType.CALL -> if (clir == Clir.REMOTE) null else eventCreate?.remote?.number
        CallType.VIDEO_CONFERENCE, CallType.CONFERENCE -> null
    }

    /**
     * Joining is offered only for conferences and rooms that have been created and not yet
     * destroyed.
     */
    private fun getCanJoin(callType: CallType, events: List<Pair<EventName, EventData>>): Boolean {
        return when(callType) {
            CallType.CONFERENCE, CallType.ROOM -> findEvent(events, EventName.CONF_CREATE) != null && findEvent(events, EventName.CONF_DESTROY) == null
            CallType.VIDEO_CONFERENCE, CallType.VIDEO_CALL, CallType.CALL -> false
        }
    }

    /**
     * Picks the last CALL_CREATE whose local party is the current account, so with several own
     * legs the newest one wins. Any exception in the search or in building MyCallCreateInfo is
     * logged and yields null, which the caller treats as no own call.
     */
    private fun findMyLastConnection(events: List<Pair<EventName, EventData>>): MyCallCreateInfo? {
        val myLastCallCreate = try {
            events.findLast { it.first == EventName.CALL_CREATE && (it.second as? EventCallCreate)?.localParty?.abonentId == myAccountAbonentId }
        } catch (e: Exception) {
            Log.w(Pair::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }
        return (myLastCallCreate?.second as? EventCallCreate)?.let {
            try {
                MyCallCreateInfo(event = it, events = events)
            } catch (e: Exception) {
                Log.w(MyCallCreateInfo::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }
    }


    /**
     * Serializable snapshot of everything derived from the payload: startAt is the create tm times
     * 1000, duration is in tm units, notificationId is the context id as text, and filterKey is
     * the normalized remote number.
     */
    @Serializable
    class CalculatedInfo(
        val callType: CallType,

        val currentState: MangoCallState,
        val outgoing: Boolean,
        val duration: Long,
        val startAt: Long,

        val clir: Clir,
        val notificationId: String?,
        val filterKey: String,  // для фильтрации

        val switchId: Long?,
        val contextId: Long?,
        val sessionId: String?,

        val remoteCallId: Long?,
        val callIdLeft: Long?,
        val callIdRight: Long?,
        val audioConferenceId: Long?,

        val remoteNumberP2P: String?,
        val from: String?,
        val to: String?,

        val canJoinToConference: Boolean,

        val members: List<ConferenceMember>, // информация об участниках

        val callRecord: CallRecord,  // информация о наличии записи звонка

        val wasMissedAndRecalled: Boolean,
        val answeredByAccount: String?,
        val answeredByDevice: String?) {

        /**
         * Always reports the data as valid.
         */
        fun validate() : Boolean {
            return true
        }
    }


    /**
     * Computes the summary once and stores it in _data; later reads skip parsing, including those
     * made through flags, statusText or text.
     */
    val data: CalculatedInfo
        get() {
            _data?.let { return it }

            val payload = payload
            val json_data = try {
                // An empty or missing payload, a JSON null and any parse failure all fall back to
                // JsonPayload.EMPTY, so the rest runs on no events. Example: an empty payload
                // gives callType CALL, an incoming call and state MISSED.
                if (payload.isNullOrEmpty()) {
                    JsonPayload.EMPTY
                } else {
                    json.decodeFromString(JsonPayload.serializer() .nullable, payload) ?: JsonPayload.EMPTY
                }
            } catch (x: Exception) {
                Log.w(JsonPayload::class.java.name, x)
                BuildType.devFeatures.logs.showValidationExceptions
                JsonPayload.EMPTY
            }

            val events = getEventsData(json_data.confEvents)
            val myLastConnection = findMyLastConnection(events)

            // Without an own call-create the call is treated as incoming and as a plain CALL.
            val isOutgoing = myLastConnection?.isOutgoing ?: false
            val callType = myLastConnection?.callType ?: CallType.CALL

            val state = getCurrentState(callType, myLastConnection, isOutgoing, events)
            val duration = getDuration(events)
            // startAt is the create tm multiplied by 1000, and 0 when there is no own call.
            val startAt = 1000L * (myLastConnection?.tm ?: 0L)
            // The remote number is normalized for filtering and lowercased with the default
            // locale; the key is empty when there is no own call.
            val filterKey = myLastConnection?.remote?.let {
                AggregatedContact.normalizeNumberForFilter(it.number).lowercase(Locale.getDefault())
            } ?: ""
            val members = getMembers(callType, myLastConnection, events)
            val clir = getClir(myLastConnection)

            // sessionId содержит base64 от "switchId:contextId"
            val sessionId = myLastConnection?.sessionId ?: ""
            // Example: decoded text "12:345" gives switchId 12 and contextId 345. An empty session
            // id decodes to empty text, so both become null. Without a colon both substrings are
            // the whole text, so both ids get the same number.
            val sessionInfo = String(Base64.decode(sessionId, Base64.DEFAULT), Charset.forName("UTF-8"))
            val switchId = sessionInfo.substringBefore(":").toLongOrNull()
            val contextId = sessionInfo.substringAfter(":").toLongOrNull()
            // The notification id is the context id as text, and null when the context id did not
            // parse.
            val callIdForNotification = contextId?.toString()

            val remoteCallId = getRemoteCallId(myLastConnection, events)
            // Left and right call ids come from the first LINK_CREATE whatever its session, unlike
            // remoteCallId, which requires our session.
            val eventLinkCreate = findEvent(events, Cti.EventName.LINK_CREATE)?.second as? Cti.EventLinkCreate
            val callIdLeft = eventLinkCreate?.eventCallIdLeft
            val callIdRight = eventLinkCreate?.eventCallIdRight
            val audioConferenceId = myLastConnection?.eventConferenceId

            val remoteNumberP2P = getRemoteNumberP2P(callType, clir, myLastConnection)
            val canJoinToConference = getCanJoin(callType, events)
            val callRecord = CallRecord(RecordType.byOrdinal(json_data.callRecordType))

            // Arguments are positional except canJoinToConference. wasMissedAndRecalled is true
            // only when the payload set it to true; null counts as false.
            return CalculatedInfo(
                callType,
                state, isOutgoing, duration, startAt,
                clir,
                callIdForNotification,
                filterKey,
                switchId, contextId, sessionId.takeIfNotEmpty(),
                remoteCallId, callIdLeft, callIdRight, audioConferenceId,
                remoteNumberP2P, myLastConnection?.from?.number,
                myLastConnection?.to?.number, canJoinToConference = canJoinToConference,
                members, callRecord,
                json_data.wasMissedAndRecalled == true,
                json_data.answeredByAccount, json_data.answeredByDevice)
                .also { _data = it }
        }


    /**
     * Maps the state to a string resource. Every state other than CANCELLED and MISSED shows just
     * the direction, so an answered call reads as a plain incoming or outgoing call.
     */
    fun statusText(): Int {
        return when(data.currentState) {
            MangoCallState.CONNECTED,
            MangoCallState.DISCONNECTED,
            MangoCallState.APPEARED -> {
                if (data.outgoing) {
                    R.string.call_service_outgoing
                }else{
                    R.string.call_service_incoming
                }
            }
            MangoCallState.CANCELLED -> R.string.call_service_cancelled
            MangoCallState.MISSED -> R.string.call_service_missed
        }
    }


    /**
     * Ignores the chat type and vcards; the text is the status string resolved through the
     * application instance.
     */
    override fun text(chatType: ChatType, vcards: VcardStorage): String =
        App.instance.getString(statusText())


    /**
     * Reading this also triggers the one-time parse behind data.
     */
    val currentState: MangoCallState
        get() = data.currentState


    /**
     * Wraps the record type resolved from callRecordType; toImageResId gives its icon.
     */
    @Serializable class CallRecord(val type: RecordType?)


/**
 * Wire model of the call events carried in the payload: a header holds a name and raw Data, and
 * each event class is the decoded Data for one kind of event.
 */
object Cti {
    /**
     * Событие уничтожения звонка (вызова).
     *
     * @property sessionId идентификатор сессии
     * @property destroyReason причина разрыва звонка
     */
    @Serializable
    class EventCallDestroy(
        override val seq: Int,
        override val tm: Long,
        @SerialName("session_id")
        override val sessionId: String,
        @SerialName("destroy_reason")
        val destroyReason: DestroyReason
    ) : EventData()

    /**
     * Событие конференции.
     *
     * @property sessionId идентификатор сессии
     * @property audioConferenceId ID конференции
     */
    @Serializable
    class EventConference(
        override val seq: Int,
        override val tm: Long,
        @SerialName("session_id")
        override val sessionId: String,
        @SerialName("conf_id")
        val audioConferenceId: String
    ) : EventData()

    /**
     * Событие участника конференции
     *
     * @property sessionId идентификатор сессии
     * @property eventCallId CallID вызова
     * @property member данные о локальной стороне вызова, если есть
     */
    @Serializable
    class EventConferenceMember(
        override val seq: Int,
        override val tm: Long,
        @SerialName("session_id")
        override val sessionId: String,
        @SerialName("call_id")
        val eventCallId: Long,
        @SerialName("local_party")
        val member: LocalMember? = null
    ) : EventData()


        /**
         * Data stays raw JSON until getEventsData picks a serializer from the Event-Name value.
         */
        @Serializable
        class EventHeader(
            @SerialName("Event-Name") val eventName: String,
            @SerialName("Content-Version") val version: String? = null,
            @SerialName("Data") val data: JsonElement
        )


        /**
         * Common base of all decoded events: tm orders the events and feeds the duration, and
         * sessionId ties events to one call session.
         */
        @Serializable
        sealed class EventData {
            abstract val seq: Int
            abstract val tm: Long
            abstract val sessionId: String
        }


        /**
         * The value is the wire name found in Event-Name; byOrdinal matches on that value, not on
         * the enum ordinal.
         */
        enum class EventName(val value: String) {
            CALL_CREATE("on_call_create"),
            CALL_DESTROY("on_call_destroy"),

            CONF_CREATE("on_conf_create"),
            CONF_DESTROY("on_conf_destroy"),
            CONF_MEMBER_JOIN("on_conf_member_join"),
            CONF_MEMBER_LEAVE("on_conf_member_leave"),
            CONF_MEMBER_DESTROY("on_conf_member_destroy"),

            VIDEOCONF_CREATE("on_video_conf_create"),
            VIDEOCONF_DESTROY("on_video_conf_destroy"),
            VIDEOCONF_MEMBER_CREATED("on_video_conf_member_create"),
            VIDEOCONF_MEMBER_JOIN("on_video_conf_member_join"),
            VIDEOCONF_MEMBER_DESTROY("on_video_conf_member_destroy"),

            LINK_CREATE("on_link_create");

            companion object {
                private val lookupMap = EventName.values().associateBy(EventName::value)
                /**
                 * Only the events listed here carry a call state: joins and links count as
                 * CONNECTED, while call, conference and video conference destroys and a conference
                 * member leave count as DISCONNECTED. Conference and video conference creates,
                 * video member creates and member destroys are absent, so getCurrentState and
                 * getDuration ignore them.
                 */
                private val statesMap = mapOf(
                    CALL_CREATE to MangoCallState.APPEARED,
                    LINK_CREATE to MangoCallState.CONNECTED,
                    CONF_MEMBER_JOIN to MangoCallState.CONNECTED,
                    VIDEOCONF_MEMBER_JOIN to MangoCallState.CONNECTED,
                    CALL_DESTROY to MangoCallState.DISCONNECTED,
                    CONF_DESTROY to MangoCallState.DISCONNECTED,
                    VIDEOCONF_DESTROY to MangoCallState.DISCONNECTED,
                    CONF_MEMBER_LEAVE to MangoCallState.DISCONNECTED,
                )

                // Looks up an event by its wire name; a null name is treated as empty.
                fun byOrdinal(value: String?): EventName? = lookupMap[value ?: ""]
                /**
                 * Read-only view used by the state and duration logic.
                 */
                val mangoStates: Map<EventName, MangoCallState> get() = statesMap
            }
        }


        /**
         * Links two call legs; getRemoteCallId returns whichever side is not our call id.
         */
        @Serializable
        class EventLinkCreate(
            override val seq: Int,
            override val tm: Long,
            @SerialName("session_id") override val sessionId: String,
            @SerialName("call_id_left") val eventCallIdLeft: Long,
            @SerialName("call_id_right") val eventCallIdRight: Long
        ) :
            EventData()


        /**
         * Событие видеоконференции
         */
        @Serializable
        class EventVideoConference(
            override val seq: Int,
            override val tm: Long,
            @SerialName("session_id") override val sessionId: String,
            @SerialName("internal_cid") val videoInternalCid: String
        ) : EventData()


        /**
         * Добавление нового участника конференции
         */
        @Serializable
        class EventVideoConferenceMember(
            override val seq: Int,
            override val tm: Long,
            @SerialName("session_id") override val sessionId: String,
            @SerialName("call_id") val eventCallId: Long,

            @SerialName("local_party") val member: LocalMember?
        ) : EventData()


        /**
         * Данные нового участника
         */
        @Serializable
        class LocalMember(
            // номер участника, строка
            val number: String? = null,
            // внутренний номер, строка
            @SerialName("internal_number") val internalNumber: String? = null,

            // имя участника, строка
            @SerialName("display_name") val displayName: String? = null,

            // ИД абонента, целое число
            @SerialName("abonent_id") val abonentId: Long? = null
        ) {
            /**
             * Prefers a non-empty number, then the internal number, then an empty string. Example:
             * number "" and internal number "105" give "105".
             */
            val numberValue: String
                get() = number?.takeIfNotEmpty() ?: internalNumber ?: ""
        }

        /**
         * Our side of a call, built from our call-create event plus the full event list; the list
         * is needed only to tell video and audio conferences apart.
         */
        class MyCallCreateInfo {
            val tm: Long
            val sessionId: String
            val eventCallId: Long
            val eventConferenceId: Long?
            val isOutgoing: Boolean
            val from: ConferenceMember
            val to: ConferenceMember
            val remote: ConferenceMember
            val callType: CallType

            constructor(event: EventCallCreate, events: List<Pair<EventName, EventData>>) {
                // Throws if the local party of the event is not the current account;
                // findMyLastConnection catches this and returns null.
                require(event.localParty.abonentId == myAccountAbonentId)
                tm = event.tm
                sessionId = event.sessionId
                eventCallId = event.eventCallId
                eventConferenceId = event.eventConferenceId
                // A direction of exactly "in" marks the call as outgoing; any other value,
                // including a different case, makes it incoming.
                isOutgoing = event.eventDirection == "in"
                // from and to swap with the direction: when outgoing we are from and the remote
                // party is to, and when incoming it is the reverse.
                from = if (isOutgoing) {
                    ConferenceMember(
                        event.localParty.numberValue,
                        event.localParty.displayName,
                        event.localParty.abonentId,
                    )
                } else {
                    ConferenceMember(
                        event.remoteParty.numberValue,
                        event.remoteParty.displayName,
                        event.remoteParty.abonentId,
                    )
                }
                to = if (isOutgoing) {
                    ConferenceMember(
                        event.remoteParty.numberValue,
                        event.remoteParty.displayName,
                        event.remoteParty.abonentId,
                    )
                } else {
                    ConferenceMember(
                        event.localParty.numberValue,
                        event.localParty.displayName,
                        event.localParty.abonentId,
                    )
                }
                // Either way, remote is the member built from remoteParty.
                remote = if (isOutgoing) to else from
                // The call type comes from the remote party type. For "cnf", a number starting
                // with "conf:" is a ROOM and anything else a CONFERENCE. For "vcnf", either of the
                // two fixed video conference addresses is a VIDEO_CONFERENCE, and so is a number
                // with the backslash prefix that also contains the tested substring; anything else
                // is a VIDEO_CALL.
                callType = when (event.remoteParty.type) {
                    "cnf" -> if (event.remoteParty.numberValue.startsWith("conf:")) {
                        CallType.ROOM
                    } else {
                        CallType.CONFERENCE
                    }

                    "vcnf" -> when (event.remoteParty.numberValue) {
                        "sip:conf@video.example", "conf@video.example" -> CallType.VIDEO_CONFERENCE
                        else -> if (event.remoteParty.numberValue.startsWith("sip:\\c\\") && event.remoteParty.numberValue.contains("trueconf")) {
                            CallType.VIDEO_CONFERENCE
                        } else {
                            CallType.VIDEO_CALL
                        }
                    }

                    else -> when { // normal call
                        // For any other type, a "conf:" number is still a ROOM. Otherwise a
                        // VIDEOCONF_CREATE anywhere in the events applies the same video tests as
                        // "vcnf"; failing that, a CONF_CREATE anywhere makes a CONFERENCE, and
                        // with neither event it is a plain CALL.
                        event.remoteParty.numberValue.startsWith("conf:") -> CallType.ROOM
                        else -> when {
                            events.findLast { it.first == EventName.VIDEOCONF_CREATE } != null -> {
                                when (event.remoteParty.numberValue) {
                                    "sip:conf@video.example", "conf@video.example" -> CallType.VIDEO_CONFERENCE
                                    else -> if (event.remoteParty.numberValue.startsWith("sip:\\c\\") && event.remoteParty.numberValue.contains(
                                            "trueconf"
                                        )
                                    ) {
                                        CallType.VIDEO_CONFERENCE
                                    } else {
                                        CallType.VIDEO_CALL
                                    }
                                }
                            }
                            events.any { it.first == EventName.CONF_CREATE } -> CallType.CONFERENCE
                            else -> CallType.CALL
                        }
                    }
                }
            }
        }


        /**
         * Remote side of a call-create; its type decides the call type in MyCallCreateInfo.
         */
        @Serializable
        class RemoteMember(
            val type: String? = null, //": "cnf",
            val number: String? = null, //": "63",
            @SerialName("internal_number") val internalNumber: String? = null,
            @SerialName("display_name") val displayName: String? = null,
            @SerialName("outbound_ani") val outgoingNumber: String? = null,
            @SerialName("abonent_id") val abonentId: Long? = null,
        ) {
            /**
             * Prefers a non-empty number, then outbound_ani as given, then the internal number,
             * then an empty string; an empty outbound_ani is still taken over the internal number.
             */
            val numberValue: String
                get() = number?.takeIfNotEmpty()
                    ?: outgoingNumber
                    ?: internalNumber.orEmpty()
        }


        /**
         * Start of one call leg: localParty is compared with the current account to find our own
         * leg, and conf_id becomes audioConferenceId.
         */
        @Serializable class EventCallCreate(
            override val seq: Int,
            override val tm: Long,
            @SerialName("session_id")
            override val sessionId: String,

            @SerialName("call_id")
            val eventCallId: Long,

            @SerialName("conf_id")
            val eventConferenceId: Long? = null,

            @SerialName("direction")
            val eventDirection: String,

            @SerialName("local_party")
            val localParty: LocalMember,

            @SerialName("remote_party")
            val remoteParty: RemoteMember
        ): EventData()


        /**
         * Its session id is read from the key sessionId, because no SerialName is given, while
         * most events here use session_id.
         */
        @Serializable class EventConferenceCreate(
            override val seq: Int,
            override val tm: Long,
            override val sessionId: String,

            @SerialName("conf_id")
            val eventConferenceId: Long? = null
        ): EventData()


        /**
         * Same shape as EventConferenceCreate, with the session id also read from the key
         * sessionId.
         */
        @Serializable class EventConferenceDestroy(
            override val seq: Int,
            override val tm: Long,
            override val sessionId: String,

            @SerialName("conf_id")
            val eventConferenceId: Long? = null
        ): EventData()


        /**
         * getCurrentState compares the code with 1122 to tell CANCELLED from MISSED for incoming
         * calls, and it does not read the message.
         */
        @Serializable class DestroyReason(
            val code: Int,
            val message: String? = null
        )
}


	/**
	 * Top-level payload in which every field is optional, so a payload of {} parses to the same
	 * defaults as EMPTY.
	 */
	@Serializable
	class JsonPayload(
		val confEvents: Array<Cti.EventHeader>? = null,
		val callRecordType: String? = null,
		val answeredByAccount: String? = null,
		val answeredByDevice: String? = null,
		val wasMissedAndRecalled: Boolean? = null
	) {
		companion object {
			/**
			 * Shared fallback used when the payload is empty, null or unparsable.
			 */
			val EMPTY = JsonPayload()
		}
	}


	/**
	 * Call states; value is the text form that byOrdinal matches, while getCurrentState picks the
	 * member directly.
	 */
	enum class MangoCallState(val value: String) {
		MISSED("Missed"),
		CANCELLED("Cancelled"),
		APPEARED("Appeared"),
		CONNECTED("Connected"),
		DISCONNECTED("Disconnected");

		companion object {
			// Build a dictionary (value -> enum member)
			private val lookup = entries.associateBy { it.value }

			// Find a member of the enum by its value, DISCONNECTED if there is none
			fun byOrdinal(value: String?) = lookup[value?:""] ?: DISCONNECTED
		}
	}


	/**
	 * Record availability of a call; UNKNOWN has an empty text value.
	 */
	@Serializable
	enum class RecordType(val value: String) {
		UNKNOWN(""),
		RECORD("Record"),
		VOICE_MAIL("VoiceMail");

		/**
		 * Icon for the record indicator; UNKNOWN has none.
		 */
		fun toImageResId(): Int? {
			return when (this) {
				RECORD -> R.drawable.icon_record_available
				VOICE_MAIL -> R.drawable.icon_voicemail_available
				else -> null
			}
		}

		companion object: EnumCompanion<RecordType, String>(values().associateBy { it.value }, false)
	}


    /**
     * One participant; this class builds number from numberValue, so it is never null but may be
     * empty.
     */
    @Serializable
    class ConferenceMember(val number: String, val displayName: String?, val abonentId: Long?)


    class ConferenceMemberDescription(val type: AggregatedContact.AggregatedType, val name: FullName, val account: String?, val avatarUri: String?)
}
