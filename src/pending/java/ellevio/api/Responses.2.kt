package ellevio.api

import kotlinx.serialization.Serializable

public class Responses {
    @Serializable
    public class DeletedMessages(
        public val deleted: Array<DeletedMessage>? = null
    ) {
        @Serializable
        public class DeletedMessage(
            public val account: String? = null,
            public val localId: String? = null,
            public val sid: Long? = null
        )
    }

    /**
     * Has no properties, for replies whose body carries nothing to read.
     */
    @Serializable
    public class Empty

    /**
     * Every section defaults to null, so a reply holding only some sections still decodes; null
     * means the key was absent, while an empty array means present but empty.
     */
    @Serializable
    public class Execute(
        public val roster: Array<JsonRosterContact>? = null,
        public val devices: Array<JsonUserDevice>? = null,
        public val personal: Array<JsonPersonalContact>? = null,
        public val confrooms: Array<JsonConferenceRoom>? = null,
        public val chats: Array<JsonChat>? = null,
        public val webchats: JsonWebChats? = null,
        public val vcards: Array<JsonVcardItem>? = null,
        public val onlineAnonyms: Array<JsonStatusItem>? = null,
        public val statuses: Array<JsonStatusItem>? = null
    )
}
