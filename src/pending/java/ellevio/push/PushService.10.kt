package ellevio.push

import kotlinx.serialization.Serializable
import ellevio.api.Events

object PushService {
    /**
     * Property names become the serialized keys, so renaming dev_name or sid changes the expected
     * payload format.
     */
    @Serializable
    class UserDevicePush(
        val dev_name: String,
        val sid: Long
    ) {
        companion object {
            const val ACTION_ADD = "pb_added"
            const val ACTION_REMOVE = "pb_removed"
        }
    }

    @Serializable
    class VksEventPush(
        val pushSendTime: Long,
        val payload: Events.VksEvent
    ) {
        /**
         * All three actions share this one payload class; pushSendTime and payload keep the same
         * shape for each.
         */
        companion object {
            const val Answered = "vks_invite_answered"
            const val Invite = "vks_invite"
            const val Missed = "vks_missed"
        }
    }

    @Serializable
    class VksRecordLinkPush(
        val pushSendTime: Long,
        val payload: Payload
    ) {
        companion object {
            const val ACTION = "vks_record_link_ready"
        }

        @Serializable
        class Payload(
            val sessionId: String,
            val recordId: String,
            val sid: Long
        )
    }
}
