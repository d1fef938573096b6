/*
 * Holds a serializable personal contact that trims its phone, SIP and e-mail arrays when built,
 * derives its account string and avatar URI from the id and avatar, and converts itself into a
 * JsonPersonalContact for the API layer. copy and EMPTY both go through the primary constructor,
 * so every instance gets the same trimming and derived values.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.api.JsonPersonalContact
import ellevio.api.toPersonalAvatarUri
import ellevio.config.BuildType
import ellevio.singletons.Log

@Serializable
class PersonalContact(
    val id: String,
    override val name: FullName,
    override val avatar: String,
    override val birthday: Long? = null,
    override val company: Company,
    override var phones: Array<ValueWithKind>? = null,
    override var sipIds: Array<ValueWithKind>? = null,
    override var emails: Array<ValueWithKind>? = null,
    val flags: Int,
    override val url: String,
    override val note: String
) : BaseContact() {

    override val type = ContactType.PERSONAL
    /**
     * A contact with an empty id gets an empty account; otherwise the id is appended to
     * PERSON_PREFIX, so id "42" gives PERSON_PREFIX + "42".
     */
    override val account = if (id.isEmpty()) "" else PERSON_PREFIX + id
    override val avatarUri = avatar.toPersonalAvatarUri()

    // Cap the number of stored phones, SIP ids and e-mails
    init {
        // A 12-entry phones array keeps its first 10 entries; null arrays and those within the
        // limit are kept as given.
        phones = if (phones != null && phones!!.size > 10) phones!!.copyOfRange(0, 10) else phones
        sipIds = if (sipIds != null && sipIds!!.size > 5) sipIds!!.copyOfRange(0, 5) else sipIds
        emails = if (emails != null && emails!!.size > 5) emails!!.copyOfRange(0, 5) else emails
    }

    /**
     * Goes through the primary constructor, so the init limits apply again and account and
     * avatarUri are recomputed from newId and newAvatar.
     */
    fun copy(
        newId: String = id,
        newName: FullName = name,
        newAvatar: String = avatar,
        newBirthday: Long? = birthday,
        newCompany: Company = company,
        newPhones: Array<ValueWithKind>? = phones,
        newSips: Array<ValueWithKind>? = sipIds,
        newEmails: Array<ValueWithKind>? = emails,
        newFlags: Int = flags,
        newUrl: String = url,
        newNote: String = note
    ): PersonalContact {
        return PersonalContact(newId, newName, newAvatar, newBirthday, newCompany, newPhones, newSips, newEmails,
            newFlags, newUrl, newNote)
    }

    fun toJsonPersonalContact(withAvatar: Boolean): JsonPersonalContact {
        // Placeholder with "?" as its first name, returned unchanged if building the real object
        // throws.
        var json = JsonPersonalContact("",
            null, null, null, null, null, "?",
            null, null, null, null,
            null, null, null, null, null, null,
            null, null)
        try {
            val phones = phones?.map { phone -> phone.toJsonPhone() }?.toTypedArray()
            val emails = emails?.map { email -> email.toJsonEmail() }?.toTypedArray()
            val sips = sipIds?.map { sip -> sip.toJsonSip() }?.toTypedArray()
            // Empty id, url, note and company parts become null; the avatar is sent only when
            // withAvatar is true and it is non-empty.
            json = JsonPersonalContact(
                if (id.isEmpty()) null else id,
                null, null,
                null, null,
                null,
                name.firstName,
                name.lastName,
                if (withAvatar && avatar.isNotEmpty()) avatar else null,
                birthday,
                if (company.name.isEmpty()) null else company.name,
                if (company.position.isEmpty()) null else company.position,
                if (company.department.isEmpty()) null else company.department,
                phones,
                emails,
                sips,
                flags,
                if (url.isEmpty()) null else url,
                if (note.isNotEmpty()) note else null
            )
        } catch (ex: Exception) {
            // The exception is logged as a warning under the JsonPersonalContact class name and
            // the placeholder is returned.
            Log.w(JsonPersonalContact::class.java.name, ex)
            // The flag is read but has no effect here
            BuildType.devFeatures.logs.showValidationExceptions
        }
        return json
    }

    companion object {
        val EMPTY = PersonalContact("", FullName.EMPTY, "", null, Company.EMPTY, null, null, null, FLAG_NONE, "", "")
        const val FLAG_NONE = 0
        const val FLAG_PINNED = 1

        /**
         * Drops the first PREFIX_LENGTH characters without checking what they are, so any input
         * shorter than that, including "", gives "".
         */
        fun getIdFromAccount(account: String): String {
            if (account.length < PREFIX_LENGTH) return ""
            return account.substring(PREFIX_LENGTH)
        }
    }
}
