/*
 * Holds a chat member as decoded from JSON and turns it into a messenger ChatMember; vcard and
 * status are kept here but not passed on, and missing read or delivered marks become 0L while a
 * missing notInChat becomes false.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.config.BuildType
import ellevio.messenger.ChatMember
import ellevio.messenger.ChatMemberRole
import ellevio.singletons.Log

@Serializable
class JsonChatMember(val account: String,
                     val chatRole: String? = null,
                     val markRead: Long? = null,
                     val markDelivered: Long? = null,
                     val notInChat: Boolean? = null,
                     val vcard: JsonVcard? = null,
                     val status: JsonStatus? = null	) {

    // Falls back to ChatMember.EMPTY when the member data cannot be converted.
    fun toChatMember(): ChatMember {
        return try {
            // Any exception from ChatMemberRole.byOrdinal or the ChatMember constructor is caught
            // below.
            ChatMember(account,
                ChatMemberRole.byOrdinal(chatRole),
                markRead ?: 0L,
                markDelivered ?: 0L,
                notInChat ?: false)
        } catch (e: Exception) {
            Log.w(ChatMember::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            ChatMember.EMPTY
        }
    }
}
