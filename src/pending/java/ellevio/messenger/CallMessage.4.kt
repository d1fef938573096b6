package ellevio.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * messageType is always CALL here, and callConferenceId has no default, so it must be given.
 */
class CallMessage(
    val type: CallType,
    val event: CallEventType,
    val body: List<Content>,
    sender: PeerInfo,
    senderKeyFingerprint: String? = null,
    recipient: PeerInfo,
    messageGuid: Guid? = null,
    replyToGuid: Guid? = null,
    replyToType: MessageType? = null,
    callConferenceId: String,
    val callConferenceMembers: List<ConferenceMember>? = null
) : Message(
    messageType       = MessageType.CALL,
    sender            = sender,
    senderKeyFingerprint = senderKeyFingerprint,
    recipient         = recipient,
    messageGuid       = messageGuid,
    replyToGuid       = replyToGuid,
    replyToMessageType = replyToType,
    callConferenceId  = callConferenceId
) {
    companion object

    /**
     * displayName and abonentId have no default, so with default Json settings each key must be
     * present in input even when its value is null.
     */
    @Serializable
    class ConferenceMember(val number: String, val displayName: String?, val abonentId: Long?)

    class ConferenceMemberDescription(val type: AggregatedContact.AggregatedType, val name: FullName, val account: String?, val avatarUri: String?)

    /**
     * Data from Cti events
     */
    object Cti {

        @Serializable
        sealed class EventData {
            abstract val sessionId: String
            abstract val tm: Long
            abstract val seq: Int
        }

        /**
         * Properties with a default may be absent from input; all others are required.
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

        @Serializable class EventCallDestroy(
            override val seq: Int,
            override val tm: Long,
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
            val remoteParty: RemoteMember,

            @SerialName("destroy_reason")
            val eventDestroyReason: DestroyReason? = null
        ): EventData()

        @Serializable class EventConferenceCreate(
            override val seq: Int,
            override val tm: Long,
            override val sessionId: String,

            @SerialName("conf_id")
            val eventConferenceId: Long? = null
        ): EventData()

        @Serializable class EventConferenceDestroy(
            override val seq: Int,
            override val tm: Long,
            override val sessionId: String,

            @SerialName("conf_id")
            val eventConferenceId: Long? = null
        ): EventData()

        @Serializable class LocalMember(
            @SerialName("subaddress")
            val number: String,
            @SerialName("display_name")
            val displayName: String? = null
        )

        @Serializable class RemoteMember(
            @SerialName("subaddress")
            val number: String,
            @SerialName("display_name")
            val displayName: String? = null
        )

        /**
         * code is required, message may be absent.
         */
        @Serializable class DestroyReason(
            val code: Int,
            val message: String? = null
        )

    } // Cti
}
