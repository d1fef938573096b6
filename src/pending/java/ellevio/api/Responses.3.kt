package ellevio.api

import kotlinx.serialization.Serializable

class Responses {

    /**
     * Every section defaults to null, so responses omitting any key still decode, leaving that
     * section null.
     */
    @Serializable
    class Execute(
        val roster: Array<JsonRosterContact>? = null,
        val devices: Array<JsonUserDevice>? = null,
        val personal: Array<JsonPersonalContact>? = null,
        val confrooms: Array<JsonConferenceRoom>? = null,
        val chats: Array<JsonChat>? = null,
        val webchats: JsonWebChats? = null,
        val vcards: Array<JsonVcardItem>? = null,
        val onlineAnonyms: Array<JsonStatusItem>? = null,
        val statuses: Array<JsonStatusItem>? = null
    ) {

        @Serializable
        class JsonStatusItem(val account: String, val status: JsonStatus? = null)

        /**
         * Only account is required; without it decoding fails.
         */
        @Serializable
        class JsonVcardItem(val account: String, val vcard: JsonVcard? = null, val deleted: Boolean? = null)
    }
}
