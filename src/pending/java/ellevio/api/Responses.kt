package ellevio.api

import kotlinx.serialization.Serializable

class Responses {

    @Serializable
    class ChatCreate(val account: String)

    /**
     * Null defaults let responses that omit these fields still decode.
     */
    @Serializable
    class ChatLink(val joinLink: String? = null)

    @Serializable
    class ChatByLink(val chat: JsonChat? = null)

}
