/*
 * Holds the kotlinx.serialization models that server API replies decode into, all nested inside
 * the Responses holder. Many properties are nullable with null defaults, so a reply that leaves
 * out a key still decodes. Properties with no default, such as ChatCreate.account or
 * PollEvents.lastSid, must be present or decoding fails. Two models compute values: History
 * reduces a loosely typed partial flag to a Boolean, and PasswordSettings supplies fallback values
 * through its companion object.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.mango.vkcalls.ChatVideoSession
import ellevio.messenger.Reaction
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ellevio.messenger.AppSettings
import kotlinx.serialization.SerialName
import ellevio.sentry.SentryConfig

/**
 * Has no properties or methods of its own and serves only as a namespace for the nested response
 * classes.
 */
class Responses {

    @Serializable
    class ChatCreate(val account: String)

    @Serializable
    class ChatLink(val joinLink: String? = null)

    /**
     * A missing chat key decodes as null, so callers must handle the case where no chat was found
     * for the link.
     */
    @Serializable
    class ChatByLink(val chat: JsonChat? = null)

    /**
     * Each entry names a message by account plus localId and/or sid; all three may be null, so a
     * consumer has to cope with entries that carry only some identifiers.
     */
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


    @Serializable
    public class Empty


    /**
     * Every section defaults to null, so a reply that omits a section gives a null property rather
     * than an empty array, and each one needs a null check.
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
    ) {

        @Serializable
        class JsonStatusItem(val account: String, val status: JsonStatus? = null)

        /**
         * The deleted flag travels next to an optional vcard, so an entry can report removal
         * without carrying card data.
         */
        @Serializable
        class JsonVcardItem(val account: String, val vcard: JsonVcard? = null, val deleted: Boolean? = null)

        @Serializable
        class JsonWebChats(val all: Array<JsonChat>? = null, val my: Array<JsonChat>? = null)
    }


    @Serializable
    class ChatFolders(val folders: List<JsonChatFolder>? = null)

    /**
     * Public chats found by /chat/public/search; a missing list decodes as null.
     */
    @Serializable
    class ChatPublicSearch(val chats: Array<JsonChat>? = null)

    /**
     * Neither property has a default, so a reply missing messages or totalCount fails to decode
     * instead of yielding an empty result.
     */
    @Serializable
    class FoundWithTotal(val messages: List<JsonMessage>, val totalCount: Int)


    @Serializable
    class GetChatVideoSessions(val sessions: List<ChatVideoSession>)


    @Serializable
    class GetReactions(
        val reactions: Array<Reaction>,
    )

    @Serializable class GetRecordLink(
        /** Link to the call record */
        val url: String? = null,
        /** Textual information from the server */
        val info: String? = null,
    )


    /**
     * partial is kept as a raw JsonElement because the server may send it as a number or as a
     * boolean, and isPartial normalises it once when the object is built.
     */
    @Serializable class History(
        val partial: JsonElement? = null,
        val latest: Int? = null,
        val history: Array<JsonMessage>? = null,
        val unreadChatsMarks: Map<String, Long>? = null,
    ) {
        /** Whether the history is partial; [partial] may arrive as a number or a boolean */
        val isPartial = when (partial) {
            // null covers a missing key (the default) and JsonNull covers an explicit JSON null;
            // both count as not partial.
            null, is JsonNull -> false
            is JsonPrimitive -> when {
                // The numeric form is checked first: partial 2 gives true and partial 0 gives
                // false.
                partial.jsonPrimitive.intOrNull != null -> (partial.jsonPrimitive.intOrNull ?: 0) != 0
                // A boolean form maps directly. A value that is neither, such as 1.5 or "yes",
                // fails both checks and ends in the else branch as false.
                partial.jsonPrimitive.booleanOrNull != null -> partial.jsonPrimitive.booleanOrNull == true
                else -> false
            }
            else -> false
        }
    }


    @Serializable class IsCallHandled(
        val isCallEnded: Boolean,
    )


    @Serializable
    class LoadEmailSettings(
            val intervalDays: Int,
            val email: String? = null,
            val missedMessages: Boolean? = null,
            val missedCalls: Boolean? = null
    )


    @Serializable
    class LoadSettings(val appSettings: AppSettings? = null,
                       val pushSettings: AppSettings.JsonPushSettings? = null)


    @Serializable
    class MakePublicLink(val url: String)


    /**
     * Events stay as raw JsonElement values, so the caller decides how to interpret each one.
     */
    @Serializable
    class OfflineEvents(val history : Array<JsonElement>)

    @Serializable
    class OutgoingLines(
        val outgoinglinesRaw: List<OutgoingLine>? = null,
        val regions: List<OutgoingLineRegion>? = null
    ) {
        @Serializable
        class OutgoingLine(
            @SerialName("abonent_id") val abonentId: Long? = null,
            val number: String,
            val name: String? = null,
            val comment: String? = null,
            val region: String? = null
        )

        @Serializable
        class OutgoingLineRegion(
            val name: String? = null,
            val region: Int
        )
    }


	/**
	 * Параметры создания пароля на сервере.
	 * @param settings настройки. Null, если параметры не пришли.
	 */
	@Serializable
	class PasswordSettings(val settings: Settings? = null) {

		companion object {
			/**
			 * The dollar sign, backslash and double quote are escaped so the Kotlin literal keeps
			 * them as plain characters.
			 */
			const val PATTERN_SPECIAL = "!@#\$%^&*()-_+{}[]|\\:;<>,./~`\"'=?№"
			/**
			 * Builds Settings with every argument given explicitly, so the Settings defaults that
			 * read DEFAULT are not evaluated while DEFAULT itself is still being initialised. The
			 * positional values are minLength 12, maxLength 128, prohibitedChars "?", historyDepth
			 * 12 and checkWeakPassword true.
			 */
			val DEFAULT = PasswordSettings(Settings(12, 128, "?", 12, true))
		}

		/**
		 * Missing min_length or max_length keys fall back to DEFAULT (12 and 128). The other three
		 * properties are nullable but have no default, so under default Json settings their keys
		 * must be present, even if their value is null.
		 */
		@Serializable
		class Settings(
			@SerialName("min_length")               val minLength: Int = DEFAULT.settings!!.minLength,
			@SerialName("max_length")               val maxLength: Int = DEFAULT.settings!!.maxLength,
			@SerialName("prohibited_characters") val prohibitedChars: String?,
			@SerialName("history_check_depth")      val historyDepth: Int?,
			@SerialName("weak_password_usage")      val checkWeakPassword: Boolean?
		)
	}


	/**
	 * Both properties are required, and lastSid arrives as a string.
	 */
	@Serializable
	class PollEvents(
		val history: Array<JsonElement>,
		val lastSid: String
	)


    @Serializable
    class ProductIdFeatures(val features: List<JsonProductIdFeature>? = null)


    @Serializable
    class Register(
        val account: String,
        val hash: String,
        val productId: String? = null
    )


    @Serializable
    class SentMessage(
        val status: String? = null,
        val account: String? = null,
        val localId: String? = null,
        val sid: Long? = null,
        @SerialName("utc") val stime: Long? = null
    )

    /**
     * A session start response.
     * @property lastSid   The session identifier.
     * @property externalAccountHost   The account host.
     * @property user   The user of the session.
     * @property features   The features.
     * @property isResyncRequired   True if a resynchronization is required.
     */
    @Serializable
    class StartSession(
            val lastSid: String,
            val externalAccountHost: String? = null,
            val user: JsonUser,
            val features: Array<String>? = null,
            val isResyncRequired: Boolean? = null
    ) {

    }


    /**
     * A response containing the Sentry configuration.
     * @property android   The configuration for Android.
     */
    @Serializable
    class SentryConfiguration(
            val android: SentryConfig? = null
    ) {
    }


    /**
     * A response containing a ticket ID.
     * @property ticketId   The ID of the ticket.
     */
    @Serializable
    class UploadBugreport(val ticketId: String?) {
    }
}
