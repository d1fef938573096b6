package ellevio.messenger

import android.util.Base64
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import java.nio.charset.Charset
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log
import ellevio.utils.takeIfNotEmpty

class CallMessage() : Message() {

    companion object {
    }

    private var _data: CalculatedInfo? = null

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

        fun validate() : Boolean {
            return true
        }
    }

    enum class CallType {
        CALL,
        VIDEO_CALL,
        CONFERENCE,
        VIDEO_CONFERENCE,
        ROOM
    }

    enum class Clir {
        NONE,
        REMOTE,
        MY
    }

    val data: CalculatedInfo
        get() {
            // The result is built once and cached, so later reads return the same object even if
            // the payload changes afterwards.
            _data?.let { return it }

            val payload = payload
            // An empty, unparsable or JSON null payload falls back to JsonPayload.EMPTY, so
            // malformed JSON never makes this getter throw.
            val json_data = try {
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

            // Without an own connection the call counts as incoming and of type CALL.
            val isOutgoing = myLastConnection?.isOutgoing ?: false
            val callType = myLastConnection?.callType ?: CallType.CALL

            val state = getCurrentState(callType, myLastConnection, isOutgoing, events)
            val duration = getDuration(events)
            // tm is in seconds and is stored in milliseconds, so tm = 5 gives 5000; it is 0 when
            // there is no own connection.
            val startAt = 1000L * (myLastConnection?.tm ?: 0L)
            val filterKey = myLastConnection?.remote?.let {
                // Lowercased with the default locale; filterKey is "" when there is no remote
                // party.
                AggregatedContact.normalizeNumberForFilter(it.number).lowercase(Locale.getDefault())
            } ?: ""
            val members = getMembers(callType, myLastConnection, events)
            val clir = getClir(myLastConnection)

            // sessionId содержит base64 от "switchId:contextId"
            val sessionId = myLastConnection?.sessionId ?: ""
            // A sessionId of "12:34" encoded in base64 gives switchId 12 and contextId 34; an
            // empty sessionId decodes to "" and leaves both null.
            val sessionInfo = String(Base64.decode(sessionId, Base64.DEFAULT), Charset.forName("UTF-8"))
            // With no ':' both substringBefore and substringAfter return the whole string, so
            // switchId and contextId would get the same number.
            val switchId = sessionInfo.substringBefore(":").toLongOrNull()
            val contextId = sessionInfo.substringAfter(":").toLongOrNull()
            // The notification id is the contextId as text and is null whenever contextId cannot
            // be parsed.
            val callIdForNotification = contextId?.toString()

            val remoteCallId = getRemoteCallId(myLastConnection, events)
            val eventLinkCreate = findEvent(events, Cti.EventName.LINK_CREATE)?.second as? Cti.EventLinkCreate
            val callIdLeft = eventLinkCreate?.eventCallIdLeft
            val callIdRight = eventLinkCreate?.eventCallIdRight
            val audioConferenceId = myLastConnection?.eventConferenceId

            val remoteNumberP2P = getRemoteNumberP2P(callType, clir, myLastConnection)
            val canJoinToConference = getCanJoin(callType, events)
            val callRecord = CallRecord(RecordType.byOrdinal(json_data.callRecordType))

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

    fun statusText(): Int {
        // This is a when expression, so every MangoCallState value needs a branch.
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

    override fun text(chatType: ChatType, vcards: VcardStorage): String =
        App.instance.getString(statusText())

    val currentState: MangoCallState
        get() = data.currentState
}
