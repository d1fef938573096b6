package ellevio.api

import kotlinx.serialization.Serializable

class Events {
    // Chats
    @Serializable
    class ChatFolderDeleted(val ids: Array<String>) {

        companion object {
            const val code = 1503
        }
    }

    @Serializable
    class ChatFolderReordered(val ids: Array<String>) {

        companion object {
            const val code = 1504
        }
    }

    /**
     * Sends the whole folder, while the delete and reorder events send only ids.
     */
    @Serializable
    class ChatFolderUpdated(val folder: JsonChatFolder) {

        companion object {
            const val code = 1502
        }
    }

    /**
     * Only from is required; chat, localId and sid decode as null when their keys are absent.
     */
    @Serializable
    class ChatInvited(
        val chat: JsonChat? = null,
        val from: String,
        val localId: String? = null,
        val sid: Long? = null
    ) {
        companion object {
            const val code = 201
        }
    }


}
