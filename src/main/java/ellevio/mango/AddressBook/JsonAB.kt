/*
 * Converts address-book JSON into AB domain objects. Each nested class mirrors one JSON shape with
 * nullable fields, is decoded by kotlinx.serialization, and has a toAB method that fills in
 * defaults: empty strings, false, and fallback enum values. Contact and Organization resolve their
 * source id in a fixed order: their own id, then the caller's default, then AB.SourceId.DEFAULT.
 * Contact keeps its organization as a raw JsonElement and decodes it only when it is converted.
 */
package ellevio.mango.AddressBook

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import ellevio.serialization.JsonABContactSerializer
import ellevio.serialization.jsonAB
import ellevio.singletons.Clock

class JsonAB {

    @Serializable(JsonABContactSerializer::class)
    class Contact (
        val source_id: SourceId? = null,
        val contact_id: String? = null,
        val type: Int? = null,
        val name: String? = null,
        val birthday: String? = null,
        val avatar: String? = null,
        val org: JsonElement? = null,
        val department: String? = null,
        val office: String? = null,
        val site: String? = null,
        val comment: String? = null,
        val phones: Array<Phone>? = null,
        val emails: Array<Email>? = null
    ) {
        /**
         * Decodes org with the jsonAB instance again on every access. Only a JSON object is
         * decoded; a string, array, primitive or missing org gives null.
         */
        val typedOrg: Organization? get() {
            if (org == null || org !is JsonObject)
                return null
            return jsonAB.decodeFromJsonElement<Organization>(org)
        }

        fun toAB(defaultSourceId: AB.SourceId?): AB.Contact {
            // For example, if source_id is absent and defaultSourceId is null, the contact gets
            // AB.SourceId.DEFAULT.
            val id = source_id?.toAB() ?: defaultSourceId ?: AB.SourceId.DEFAULT
            // A missing type becomes PERSON, and a birthday string goes through
            // Clock.tryParseDate. Null phone or email arrays become empty lists.
            return AB.Contact(
                id,
                contact_id ?: "",
                type?.let { ABContactType.byOrdinal(it) } ?: ABContactType.PERSON,
                name ?: "",
                birthday?.let { Clock.tryParseDate(it) },
                avatar ?: "",
                typedOrg?.toAB(defaultSourceId),
                department ?: "",
                office ?: "",
                site ?: "",
                comment ?: "",
                phones?.map { it.toAB() } ?: emptyList(),
                emails?.map { it.toAB() } ?: emptyList()
            )
        }
    }

    @Serializable
    class Organization (
        val source_id: SourceId? = null,
        val org_id: String? = null,
        val org_name: String? = null
    ) {
        /**
         * Contact passes its caller's defaultSourceId here, not its own source_id, so an
         * organization without an id never inherits the contact's id.
         */
        fun toAB(defaultSourceId: AB.SourceId?): AB.Organization {
            val id = source_id?.toAB() ?: defaultSourceId ?: AB.SourceId.DEFAULT
            return AB.Organization(
                id,
                org_id ?: "",
                org_name ?: ""
            )
        }
    }


    @Serializable
    class Phone (
        val phone_id: String? = null,
        val phone: String? = null,
        val type: Int? = null,
        val comment: String? = null,
        val ext: String? = null,
        val is_default: Boolean? = null
    ) {
        /**
         * A missing type becomes OTHER, and a missing is_default becomes false.
         */
        fun toAB(): AB.Phone {
            return AB.Phone (
                phone_id ?: "",
                phone ?: "",
                type?.let { ABPhoneType.byOrdinal(it) } ?: ABPhoneType.OTHER,
                comment ?: "",
                ext ?: "",
                is_default ?: false
            )
        }
    }

    @Serializable
    class Email (
        val email_id: String? = null,
        val email: String? = null,
        val comment: String? = null,
        val is_default: Boolean? = null
        ) {
        fun toAB(): AB.Email {
            return AB.Email (
                email_id ?: "",
                email ?: "",
                comment ?: "",
                is_default ?: false
            )
        }
    }

    @Serializable
    class SourceId constructor(
        val index: Short? = null,
        val product_id: Int,
        val type: String
    ) {
        /**
         * Only index is optional and defaults to 0. Because product_id and type have no defaults,
         * decoding fails when either field is absent.
         */
        fun toAB(): AB.SourceId = AB.SourceId(
            index ?: 0,
            product_id,
            type
        )
    }

    @Serializable
    class Source constructor(
        val capabilities: Array<Byte>? = null,
        val name: String,
        val source_id: SourceId,
        val total_contacts: Int? = null
    ) {
        fun toAB(): AB.Source {
            val id = source_id.toAB()
            // Capability bytes that byOrdinal maps to null are dropped by filterNotNull.
            // total_contacts is passed on as is and may be null.
            return AB.Source(
                id,
                name,
                capabilities?.map { ABSourceCaps.byOrdinal(it) }?.filterNotNull() ?: emptyList(),
                total_contacts
            )
        }
    }

    @Serializable
    class SourceState constructor(
        val source_id: SourceId,
        val state: String? = null,
        val last_error_code: Int? = null
    ) {
        /**
         * A missing state is looked up as an empty string. Any state that byOrdinal does not
         * recognise becomes ERROR.
         */
        fun toAB(): AB.SourceState = AB.SourceState(
            source_id.toAB(),
            ABSourceState.byOrdinal(state ?: "") ?: ABSourceState.ERROR
        )
    }
}
