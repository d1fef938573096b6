/*
 * Holds the address-book model: sources, their states, organizations, phones, emails and contacts.
 * Each of these except SourceState converts to its JsonAB counterpart through toJsonAB. A
 * contact's conversion nests those of its source id, organization, phones and emails, and writes
 * the birthday as a date string. SourceId.id is the key under which sources are looked up in the
 * sources map, and getSourceName uses it.
 */
package ellevio.mango.AddressBook

import android.content.res.Resources
import com.pelmebex.talker.R
import ellevio.serialization.jsonAB
import ellevio.singletons.Clock
import java.util.Date

/*
    модель адресной книги (аналог AB:: в AddressBookDefinitions.h), JsonAB - её вид в API
*/
object AB {

    /**
     * SourceId(3, 10, "x") has the key "10:x:3", the form getSourceName looks up in the sources
     * map.
     */
    data class SourceId(
        val index: Short,
        val productId: Int,
        val type: String
    ) {
        /** ключ источника в списке доступных источников */
        val id: String get() = "$productId:$type:$index"

        /**
         * Null when the type string matches no ABSourceType; getSourceName then falls through to
         * the map lookup.
         */
        val knownType: ABSourceType? get() = ABSourceType.byOrdinal(type)

        fun toJsonAB() = JsonAB.SourceId(index, productId, type)

        companion object {
            // Index 0 and product 0 with the VPBX type, so getSourceName gives it the resource
            // string rather than a map lookup.
            val DEFAULT = SourceId(0, 0, ABSourceType.VPBX.value)
        }
    }

    data class Source(
        val sourceId: SourceId,
        val name: String,
        val capabilities: List<ABSourceCaps>,
        val totalContacts: Int?
    ) {
        /**
         * Capabilities are sent as an array of their value strings, and totalContacts may be null.
         */
        fun toJsonAB() = JsonAB.Source(capabilities.map { it.value }.toTypedArray(), name, sourceId.toJsonAB(), totalContacts)
    }

    data class SourceState(
        val sourceId: SourceId,
        val state: ABSourceState
    )

    data class Organization(
        val sourceId: SourceId,
        val id: String,
        val name: String
    ) {
        fun toJsonAB() = JsonAB.Organization(sourceId.toJsonAB(), id, name)
    }

    data class Phone(
        val id: String,
        val phone: String,
        val type: ABPhoneType,
        val comment: String,
        val ext: String,
        val primary: Boolean
    ) {
        /**
         * Same value as primary under another name.
         */
        val default: Boolean get() = primary

        /**
         * Overload that changes only primary. The named argument routes the call to the data-class
         * copy, so it does not call itself.
         */
        fun copy(first: Boolean) = copy(primary = first)

        fun toJsonAB() = JsonAB.Phone(id, phone, type.value, comment, ext, primary)
    }

    data class Email(
        val id: String,
        val email: String,
        val comment: String,
        val primary: Boolean
    ) {
        fun toJsonAB() = JsonAB.Email(id, email, comment, primary)
    }

    /**
     * When id is not empty, account is built from the source key and the id: id "5" in source
     * "10:x:3" gives "10:x:3:5".
     */
    data class Contact(
        val sourceId: SourceId,
        val id: String,
        val type: ABContactType,
        val name: String,
        val birthday: Long?,
        val avatar: String,
        val org: Organization?,
        val position: String,
        val office: String = "",
        val website: String,
        val comment: String,
        val phones: List<Phone>,
        val emails: List<Email>,
        // у нового (ещё не сохранённого) контакта account пустой
        val account: String = if (id.isEmpty()) "" else "${sourceId.id}:$id"
    ) {
        /** The address book sends and reads this field as "department" (JsonAB.Contact). */
        val department: String get() = position

        /**
         * A birthday in epoch milliseconds becomes a yyyy-MM-dd string, and a null birthday or
         * organization is sent as null. The organization goes out as an encoded JSON element, not
         * as an object.
         */
        fun toJsonAB() = JsonAB.Contact(
            sourceId.toJsonAB(),
            id,
            type.value,
            name,
            // the format Clock.tryParseDate reads first
            birthday?.let { Clock.buildFormat("yyyy-MM-dd").format(Date(it)) },
            avatar,
            org?.let { jsonAB.encodeToJsonElement(JsonAB.Organization.serializer(), it.toJsonAB()) },
            position,
            office,
            website,
            comment,
            phones.map { it.toJsonAB() }.toTypedArray(),
            emails.map { it.toJsonAB() }.toTypedArray()
        )
    }

    /**
     * Название источника: своя АТС - по строке ресурса, прочие - по имени из списка источников
     */
    fun getSourceName(resources: Resources, sources: Map<String, Source>, sourceId: SourceId): String =
        if (sourceId.knownType == ABSourceType.VPBX) resources.getString(R.string.contact_list_addressbook_vpbx)
        else sources[sourceId.id]?.name ?: sourceId.type

    /**
     * Returns exactly what getSourceName returns for the same arguments.
     */
    fun getContactBookName(resources: Resources, sources: Map<String, Source>, sourceId: SourceId): String =
        getSourceName(resources, sources, sourceId)
}
