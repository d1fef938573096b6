package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.serialization.ServerJsonDraftSerializer

// Nested serializable event types, each with its numeric code and its fields.
class Events {

    // Calls
    @Serializable
    class CallsRemovedAll(
        val toId: Long,
    ) {
        companion object {
            /**
             * As a const in the companion, the code belongs to the type rather than the payload,
             * so it is never serialized and can be used as a compile-time constant.
             */
            const val code: Int = 604
        }
    }

    @Serializable
    class CallsMissedCountUpdated(
        val missedCallsCount: Int,
    ) {
        companion object {
            const val code: Int = 605
        }
    }

    // Chats
    @Serializable
    class ChatDraftUpdated(
        val account: String,
        @Serializable(ServerJsonDraftSerializer::class)
        val draft: JsonDraft? = null,
    ) {
        companion object {
            const val code = 213
        }
    }

    // Folders
    @Serializable
    class ChatFolderCreated(
        val folder: JsonChatFolder,
    ) {
        companion object {
            const val code = 1501
        }
    }
}
