/*
 * Builds an immutable snapshot of a SIP call from an ICall and derives display and timing values
 * from it. fromSip reads the live call, moves its start time onto the elapsedRealtime clock, and
 * parses both ends into CallContact values. It then orders those contacts by direction. The state
 * checks and statusDescription read only the stored CallStatus. duration, startTime and
 * recordingDuration compare stored elapsedRealtime marks with the current clock each time they are
 * called. The extension properties at the end split switch identifiers and extract a quoted
 * display name from a SIP header value.
 */
package ellevio.messenger

import android.os.SystemClock
import android.util.Base64
import com.pelmebex.sip.ICall
import com.pelmebex.sip.ICall.Direction
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlin.math.max
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.unescapeSimpleSlash

/**
 * rawStartTime and recordingStartTime are elapsedRealtime milliseconds, so they stay comparable
 * even if the wall clock changes during the call.
 */
data class Call(
    val callId: String,
    val callIdToTransfer: String?,
    val switchCallContext: String?,
    val switchCallId: String?,
    val direction: ICall.Direction,
    val status: CallStatus,
    val codecName: String,
    val rawStartTime: Long,
    val recordingStartTime: Long, // @brief Время начала записи с момента загрузки ОС
    val from: CallContact,
    val to: CallContact,
    val isMuted: Boolean,
    val isAnswered: Boolean,
    @Suppress("unused") val isSilenced: Boolean, // Признак того что звонок приглушён
    val recordingState: CallRecordingStatus,
    val pendingPincode: Boolean,
    val pendingDTMF: String?,
    val conferenceId: String?,
    val participantUUID: String? = null
) {

    val contextId: String
        get() = switchCallContext ?: ""
    /**
     * switchCallId is split at its first colon: "A:B" gives switchId "A" and xcommCallId "B",
     * while a value without a colon gives the whole string to both.
     */
    val switchId: String
        get() = switchCallId?.substringBefore(":") ?: ""
    val xcommCallId: String
        get() = switchCallId?.substringAfter(":") ?: ""

    // Идентификатор сессии: base64 от строки SwitchID:ContextID.
    val sessionId: String = if (contextId.isEmpty() || switchId.isEmpty()) {
        ""
    } else {
        // This is a stored value, not a getter, so it is fixed when the object is built and
        // recomputed on copy; switch "s1" with context "42" encodes "s1:42".
        val sessionIdURI = "$switchId:$contextId"
        val sessionIdData = sessionIdURI.toByteArray()
        Base64.encodeToString(sessionIdData, Base64.NO_WRAP)
    }

    /**
     * fromSip swaps from and to for calls that are not outbound, so in either direction this
     * returns the other party.
     */
    val remoteContact = if (direction == Direction.OUTBOUND) to else from

    val notificationId: String
        get() = callId

    fun duration(): Long = SystemClock.elapsedRealtime() - rawStartTime

    fun isOutgoing() = direction == Direction.OUTBOUND

    fun isHold() = status.state == CallStates.HOLD
    fun isOnHold() = status.state == CallStates.ON_HOLD
    fun isConnected() =
        status.state == CallStates.CONNECTED || status.state == CallStates.HOLD || status.state == CallStates.ON_HOLD

    // Звонок считается пропущенным если:
    // 1. пользователь не поднял трубку.
    // 2. это не исходящий звонок.
    fun isMissed() =
        status.state == CallStates.DISCONNECTED && !isAnswered && direction != Direction.OUTBOUND

    fun isEnded() = status.state == CallStates.DISCONNECTED
    fun isCallConnecting() = when (status.state) {
        CallStates.CONNECTING, CallStates.RINGING -> true
        else -> false
    }
    fun isRingingIncoming() = direction == Direction.INBOUND && status.state == CallStates.RINGING

    /**
     * Converts the monotonic rawStartTime to wall-clock time by subtracting the time elapsed since
     * it from Clock.utc().
     */
    fun startTime() = Clock.utc() - (SystemClock.elapsedRealtime() - rawStartTime)

    fun recordingDuration(): String =
        if (recordingState == CallRecordingStatus.RECORDING) {
            // Whole seconds: 65400 ms since recording started gives 65.
            val duration = (SystemClock.elapsedRealtime() - recordingStartTime) / 1000

            Clock.formatDuration(duration)
        } else {
            ""
        }

    fun statusDescription(): String? {
        // CONNECTED, and any state not listed, returns null.
        val resId = when (status.state) {
            CallStates.CONNECTING -> R.string.sip_status_connecting
            CallStates.RINGING -> if (direction == Direction.INBOUND) {
                R.string.call_service_incoming
            } else {
                R.string.call_service_dialing
            }
            CallStates.HOLD -> R.string.call_status_hold
            CallStates.ON_HOLD -> R.string.call_status_onhold
            // A present disconnect reason returns its own description straight from the function
            // and skips the resource lookup; without one, the generic ended text is used.
            CallStates.DISCONNECTED -> status.disconnectReason?.let { return it.toDescription() }
                ?: R.string.call_status_ended
            else -> return null
        }
        return App.resources.getString(resId)
    }

    companion object {
        fun fromSip(
            numberResolver: AggregatedBook,
            call: ICall,
            callToTransfer: ICall?,
            pendingDTMF: String?
        ): Call {
            val contextId = call.switchCallContext.takeIfNotEmpty()
            // connectDuration is treated as seconds and clamped at 0, so 5 gives 5000 ms and
            // rawStartTime lands 5000 ms before now.
            val callDuration = max(0L, call.connectDuration) * 1000
            val callStartTime = SystemClock.elapsedRealtime() - callDuration
            val isOutgoing = call.direction == Direction.OUTBOUND

            // A context id is passed to the resolver only when it parses as a Long; otherwise null
            // is passed.
            val from = CallContact.fromSip(numberResolver, call.localURI, contextId?.toLongOrNull())
            val to = CallContact.fromSip(numberResolver, call.remoteURI.orEmpty(), contextId?.toLongOrNull())

            // An empty callID is logged with a stack trace and triggers breakInDebug, but the Call
            // is still built.
            if (call.callID.isEmpty()) {
                Log.wtf("assert", "sipCall.callId не может быть пустым" + "\n" + getCurrentStackTrace())
                breakInDebug()
            }

            // For non-outbound calls, from takes the remote side and to the local side, so from
            // always holds the calling party.
            return Call(
                callId = call.callID,
                callIdToTransfer = callToTransfer?.callID,
                switchCallContext = contextId,
                switchCallId = call.switchCallID.takeIfNotEmpty(),
                direction = call.direction,
                status = CallStatus.fromSip(call),
                codecName = call.codecName ?: "",
                rawStartTime = callStartTime,
                recordingStartTime = 0L,
                from = if (isOutgoing) from else to,
                to = if (isOutgoing) to else from,
                isMuted = call.isMuted,
                isAnswered = call.isAnswered,
                isSilenced = false,
                recordingState = CallRecordingStatus.fromSip(call.recordingState),
                pendingPincode = pendingDTMF.isNullOrBlank(),
                pendingDTMF = pendingDTMF,
                conferenceId = call.conferenceId,
                participantUUID = call.participantUuid
            )
        }
    }
}

/**
 * Same split as Call.xcommCallId, but on the raw non-null id.
 */
val ICall.xcommCallId: String
    get() = switchCallID.substringAfter(":")


val String.sipUriDisplayName: String?
    get() {
        val nameAndAddr = this.substringBeforeLast("<")
        return when {
            // No "<" means a bare URI, so parameters are dropped: sip:1@h;tag=x becomes sip:1@h.
            nameAndAddr == this -> {
                substringBefore(";")
            }
            else -> {
                // The display name is the quoted part before the "<address>"
                val dispNameFrom = nameAndAddr.indexOf("\"")
                val dispNameTo = nameAndAddr.lastIndexOf("\"")
                // A missing quote, or a single one (from equals to), gives null.
                if (dispNameFrom == -1 || dispNameTo == -1 || dispNameFrom >= dispNameTo)
                    null
                else {
                    val dispName = nameAndAddr.substring(dispNameFrom+1, dispNameTo)
                    dispName.unescapeSimpleSlash()
                }
            }
        }
    }
