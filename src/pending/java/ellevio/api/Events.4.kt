package ellevio.api

import kotlinx.serialization.Serializable

// Nested serializable chat event messages (joined, kicked and link updated), with their codes and fields.
class Events
{
    // An absent members field decodes as null, not an empty array.
    @Serializable class ChatJoined(val account:String, val from:String, val members:Array<JsonChatMember>? = null)
    {
        companion object
        {
            const val code = 202
        }
    }

    // Kicked members arrive as plain strings, not JsonChatMember objects.
    @Serializable class ChatKicked(val account:String, val from:String, val members:Array<String>? = null)
    {
        companion object
        {
            const val code = 203
        }
    }

    @Serializable class ChatLinkUpdated(val account:String, val joinLink:String)
    {
        companion object
        {
            const val code = 214
        }
    }
}
