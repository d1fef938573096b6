/*
 * Models a serializable address-book contact of type DEVICE whose account id comes from its raw
 * id, whose display name is derived from name parts or contact values, and whose phone, e-mail and
 * SIP lists are trimmed once at construction.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class DeviceContact(val primaryRawId: Long,
    val contactId: Long,
    val lookupKey: String,
    val givenName: String? = null,
    val familyName: String? = null,
    val fullName: String? = null,
    override val avatar: String,
    override val birthday: Long? = null,
    override val company: Company,
    override var phones: Array<ValueWithKind>? = null,
    override var emails: Array<ValueWithKind>? = null,
    override var sipIds: Array<ValueWithKind>? = null,
    override val url: String,
    override val note: String) : BaseContact() {

    override val type: ContactType = ContactType.DEVICE

    override val account: String = BaseContact.DEVICE_PREFIX + primaryRawId

    /**
     * Initializers run in declaration order, so this sees the untrimmed arrays; only first
     * elements are read, so trimming cannot change the result.
     */
    override val name: FullName = fullNameOf(givenName, familyName, fullName, phones, emails, sipIds)

    override val avatarUri: String
        get() = avatar

    init {
        // Keep at most 10 phones and 5 SIP ids / e-mails
        phones = phones?.let { if (it.size > 10) it.copyOfRange(0, 10) else it }
        sipIds = sipIds?.let { if (it.size > 5) it.copyOfRange(0, 5) else it }
        emails = emails?.let { if (it.size > 5) it.copyOfRange(0, 5) else it }
    }
}

// Without given and family name, falls back to the full name, then the first phone, e-mail or SIP id, then "?"
private fun fullNameOf(
    givenName: String?,
    familyName: String?,
    fullName: String?,
    phones: Array<ValueWithKind>?,
    emails: Array<ValueWithKind>?,
    sipIds: Array<ValueWithKind>?): FullName {
    return if (givenName.isNullOrEmpty() && familyName.isNullOrEmpty()) {
        // Only null falls through, so an empty fullName yields an empty name.
        val name = fullName ?: phones?.firstOrNull()?.value ?: emails?.firstOrNull()?.value ?: sipIds?.firstOrNull()?.value ?: "?"
        FullName(name)
    } else {
        // Given name null and family name present gives an empty given name plus that family name.
        FullName(givenName ?: "", familyName)
    }
}
