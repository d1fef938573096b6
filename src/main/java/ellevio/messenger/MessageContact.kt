/*
 * Holds a serializable contact built from message data that fills BaseContact's members, fixes its
 * type and account to message values and trims its phone, SIP and e-mail lists when it is built.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class MessageContact(
    override val name: FullName,
    override val avatar: String,
    override val birthday: Long? = null,
    override val company: Company,
    override var phones: Array<ValueWithKind>? = null,
    override var sipIds: Array<ValueWithKind>? = null,
    override var emails: Array<ValueWithKind>? = null,
    override val url: String,
    override val note: String,
) :
    BaseContact() {
    override val type: ContactType = ContactType.MESSAGE
    override val account: String = MESSAGE_PREFIX
    /**
     * The avatar string is returned as the URI unchanged.
     */
    override val avatarUri: String
        get() = avatar

    // Keep at most 10 phones, 5 SIP ids and 5 e-mails
    init {
        // copyOfRange(0, 10) keeps the first ten entries, so 12 phones become indices 0 to 9. A
        // null list stays null, and a shorter array is kept as the same array.
        phones = phones?.let { if (it.size > 10) it.copyOfRange(0, 10) else it }
        sipIds = sipIds?.let { if (it.size > 5) it.copyOfRange(0, 5) else it }
        emails = emails?.let { if (it.size > 5) it.copyOfRange(0, 5) else it }
    }

    companion object {
        /**
         * A shared placeholder with an empty name and company and no phones, SIP ids or e-mails.
         */
        val EMPTY = MessageContact(
            FullName.EMPTY,
            "",
            null,
            Company.EMPTY,
            null,
            null,
            null,
            "",
            ""
        )
    }
}
