package ellevio.messenger

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

class CallMessage : Message() {
    @Serializable
    class CalculatedInfo(
        val callType: CallType,
        val currentState: MangoCallState,
        val outgoing: Boolean,
        val duration: Long,
        val startAt: Long,
        val clir: Clir,
        val notificationId: String?,
        val filterKey: String,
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
        val members: List<@Contextual Any>,
        val callRecord: CallRecord,
        val wasMissedAndRecalled: Boolean,
        val answeredByAccount: String?,
        val answeredByDevice: String?,
    )

    @Serializable class CallRecord(val type: RecordType?)

    /**
     * These constants are serialized by name inside CalculatedInfo, so renaming one breaks
     * decoding of existing data.
     */
    enum class CallType {
        CALL,
        VIDEO_CALL,
        CONFERENCE,
        VIDEO_CONFERENCE,
        ROOM,
    }

    enum class Clir {
        NONE,
        REMOTE,
        MY,
    }

    companion object
}
