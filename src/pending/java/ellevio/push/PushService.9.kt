package ellevio.push

import kotlinx.serialization.Serializable
import ellevio.api.JsonMessage

object PushService {

    /**
     * Property names are the JSON keys under kotlinx.serialization, so renaming one changes the
     * serialized format.
     */
    @Serializable
    class SupportTicketUpdatePush(
            val ticketId: String,
            val number: String,
            val badge: Int?,
            val badgeWebChat: Int?
    ) {
        companion object {
            /**
             * A compile-time constant, so it can be used in annotations and when branches.
             */
            const val ACTION = "bpm_ticket_update"
        }
    }

    @Serializable
    class ServiceMessagePush(
            val nick: String?,
            val badge: Int?,
            val badgeWebChat: Int?,
            val message: JsonMessage?
    ) {
        companion object {
            const val ACTION = "systempush"
        }
    }

    /**
     * Notify about deleting all chats
     */
    @Serializable
    class RemoveAllChatsPush(val badge: Int?, val badgeWebChat: Int?) {
        companion object {
            const val ACTION = "chatremoveall"
        }
    }

}
