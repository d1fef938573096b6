package ellevio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class Responses {
    @Serializable class GetRecordLink(
        /** Link to the call record */
        val url: String? = null,
        /** Textual information from the server */
        val info: String? = null,
    )

    @Serializable class History(
        val partial: JsonElement? = null,
        val latest: Int? = null,
        val history: Array<JsonMessage>? = null,
        val unreadChatsMarks: Map<String, Long>? = null,
    ) {
        /** Whether the history is partial; [partial] may arrive as a number or a boolean */
        val isPartial = when (partial) {
            // An absent or JSON null flag means the history is complete.
            null, is JsonNull -> false
            is JsonPrimitive -> when {
                // Numbers are checked first: any nonzero value, such as 1 or -1, marks the history
                // partial, and 0 does not.
                partial.jsonPrimitive.intOrNull != null -> (partial.jsonPrimitive.intOrNull ?: 0) != 0
                // Any primitive that is neither a number nor a boolean gives false.
                partial.jsonPrimitive.booleanOrNull != null -> partial.jsonPrimitive.booleanOrNull == true
                else -> false
            }
            else -> false
        }
    }

    @Serializable class IsCallHandled(
        val isCallEnded: Boolean,
    )
}
