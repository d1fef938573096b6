package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.mango.vkcalls.ChatVideoSession
import ellevio.messenger.Reaction

class Responses {
    @Serializable
    class Execute(val chats: Array<JsonChat>) {
        /**
         * Both lists default to null, so a response missing either key still decodes instead of
         * failing.
         */
        @Serializable
        class JsonWebChats(val all: Array<JsonChat>? = null, val my: Array<JsonChat>? = null)
    }

    @Serializable
    class FoundWithTotal(val messages: List<JsonMessage>, val totalCount: Int)

    @Serializable
    class GetChatVideoSessions(val sessions: List<ChatVideoSession>)

    @Serializable
    class GetReactions(
        val reactions: Array<Reaction>,
    )
}
