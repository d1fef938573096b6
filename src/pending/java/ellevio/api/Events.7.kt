package ellevio.api

import kotlinx.serialization.Serializable

// Server event types, each carrying its numeric event code.
class Events {
    @Serializable
    class ChatRemoved(
        val account: String
    ) {

        /**
         * The code sits in the companion object, so it is never written into the serialized event.
         */
        companion object {
            const val code = 207
        }
    }

    @Serializable
    class ChatRolesUpdate(val account: String, val roles: Array<MemberRole>) {

        @Serializable
        class MemberRole(
            val account: String,
            val role: String
        )

        /**
         * As above, the code stays out of the payload.
         */
        companion object {
            const val code = 210
        }
    }

    @Serializable
    class Messages(val messages: Array<ServerMessageInfo>) {

        companion object {
            const val MessagesCode = 211
        }
    }
}
