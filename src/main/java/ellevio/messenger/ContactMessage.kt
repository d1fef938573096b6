/*
 * Represents a message of kind CONTACT whose payload string holds a JSON contact card. The data
 * property decodes that JSON into Payload once and caches it. It falls back to the empty contact's
 * payload when the string is null or empty, fails to parse, or decodes to null. text shows the
 * card's full name. Payload.toContact converts the card into a MessageContact, replacing missing
 * fields with empty strings or empty arrays.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ellevio.api.JsonPersonalContact
import ellevio.api.OriginalAuthor
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class ContactMessage(
    sid: Long?,
    localId: String?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags,
    replyTo: String?,
    originalAuthor: OriginalAuthor?,
    reactions: String?,
) : Message(
    sid,
    localId,
    stime,
    MsgKind.CONTACT.value,
    flags,
    chatId,
    authorAccount,
    payload,
    replyTo,
    originalAuthor,
    reactions
) {
    /**
     * Set by the first read of data and never cleared in this class, so the JSON is decoded at
     * most once per instance.
     */
    private var dataCache: Payload? = null

    @Serializable
    class Payload(
        val firstName: String,
        val lastName: String? = null,
        val birthday: Long? = null,
        val company: String? = null,
        val department: String? = null,
        val position: String? = null,
        val phones: Array<JsonPersonalContact.JsonPhone>? = null,
        val sipIds: Array<String>? = null,
        val emails: Array<JsonPersonalContact.JsonEmail>? = null,
        val url: String? = null,
        val note: String? = null
        //аватар пока не передаем
    ) {
        /**
         * Any exception thrown while building the contact is logged and yields
         * MessageContact.EMPTY instead of propagating to the caller.
         */
        fun toContact() = try {
            MessageContact(
                name = name,
                avatar = "",
                birthday = birthday,
                company = Company(company ?: "", department ?: "", position ?: ""),
                phones = phones?.map {
                    // Each phone keeps its number, or an empty string when absent, with its
                    // numeric type mapped through PhoneKind.byOrdinal.
                    ValueWithKind(
                        it.phone ?: "",
                        PhoneKind.byOrdinal(it.type).value
                    )
                }?.toTypedArray() ?: arrayOf(),
                sipIds = sipIds?.map {
                    // SIP ids carry no kind in the payload, so every one is tagged SipKind.OTHER.
                    ValueWithKind(
                        it,
                        SipKind.OTHER.value
                    )
                }?.toTypedArray() ?: arrayOf(),
                emails = emails?.map {
                    ValueWithKind(
                        it.email ?: "",
                        EmailKind.byOrdinal(it.type).value
                    )
                }?.toTypedArray() ?: arrayOf(),
                url = url ?: "",
                note = note ?: ""
                //аватар пока не передаем
            )
        } catch (e: Exception) {
            Log.w(MessageContact::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            MessageContact.EMPTY
        }


        /**
         * Built anew from firstName and lastName on each access; text relies on its toString.
         */
        val name: FullName
            get() = FullName(firstName, lastName)
    }

    override fun text(chatType: ChatType, vcards: VcardStorage): String {
        return data.name.toString()
    }

    val data: Payload
        get() {
            if (dataCache != null) {
                return dataCache!!
            }
            val payload1 = payload
            val emptyData = MessageContact.EMPTY.toPayload()
            var data1: Payload? = null
            // For example, a null or "" payload skips decoding and leaves data1 null, so the empty
            // contact's payload is cached.
            if (!payload1.isNullOrEmpty()) {
                try {
                    data1 = json.decodeFromString<Payload?>(payload1)
                } catch (e: Exception) {
                    Log.w(Payload::class.java.name, e)
                    BuildType.devFeatures.logs.showValidationExceptions
                }
            }
            // This also covers JSON that decodes to null, since the decode target is the nullable
            // Payload type.
            dataCache = if (data1 == null) {
                emptyData
            } else {
                data1
            }
            return dataCache!!
        }
}
