/*
 * Decodes contact records with kotlinx.serialization and turns them into messenger domain objects.
 * A JsonPersonalContact and its nested JsonPhone and JsonEmail entries map either to a
 * PersonalContact or to a WebChatContact, and each phone, email or SIP entry becomes a
 * ValueWithKind. Missing fields are checked with wassert, which only logs, and are then replaced
 * with empty strings or zero. All conversions run inside catchingWiseDefault, so a failing entry
 * becomes its EMPTY value, and a failure elsewhere gives the whole contact's EMPTY value instead
 * of throwing.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.messenger.Company
import ellevio.messenger.FullName
import ellevio.messenger.PersonalContact
import ellevio.messenger.PhoneKind
import ellevio.messenger.SipKind
import ellevio.messenger.ValueWithKind
import ellevio.messenger.WebChatContact
import ellevio.singletons.Log
import ellevio.utils.getAsFormattedPhone

/**
 * Every property is nullable with a null default, so decoding succeeds even when the JSON leaves
 * any of these keys out.
 */
@Serializable
class JsonPersonalContact
(
    val id: String?=null,
    val localId: String?=null,
    val source: String?=null,
    val sourceUrl: String?=null,
    val widgetId: String?=null,
    val widgetName: String?=null,

    val firstName: String?=null,
    val lastName: String?=null,
    val avatarId: String?=null,
    val birthday: Long?=null,

    val company: String?=null,
    val position: String?=null,
    val department: String?=null,

    val phones: Array<JsonPhone>?=null,
    val emails: Array<JsonEmail>?=null,
    val sipIds: Array<String>?=null,

    val flags: Int?=null,
    val url: String?=null,
    val note: String?=null

) {
    // A null receiver makes the !! throw inside catchingWiseDefault, so sipIds = [null] gives one
    // ValueWithKind.EMPTY entry; any other string is kept with the OTHER SIP kind.
    fun String?.toSip(): ValueWithKind {
        return catchingWiseDefault(ValueWithKind.EMPTY) {
            ValueWithKind(
                value = this@toSip!!,
                kind = SipKind.OTHER.value
            )
        }
    }

    fun toPersonalContact(): PersonalContact {
        return catchingWiseDefault(PersonalContact.EMPTY) {
            // These checks only log warnings; an entry with a null phone or email still goes
            // through the mapping below and becomes ValueWithKind.EMPTY there.
            phones?.forEach { phone ->
                wassert(phone.type != null && phone.phone != null)
            }
            emails?.forEach { email ->
                wassert(email.type != null && email.email != null)
            }

            // A missing id is only logged and does not stop the conversion.
            wassert(id != null) { "id == null" }

            // A null array stays null here rather than becoming an empty array.
            val phs = phones?.map { it.toPhone() }?.toTypedArray()
            val ems = emails?.map { it.toEmail() }?.toTypedArray()
            val sps = sipIds?.map { it.toSip() }?.toTypedArray()

            PersonalContact(
                id = id.toString(),
                name = FullName.new(firstName, lastName),
                avatar = avatarId ?: "",
                birthday = birthday,
                company = Company(
                    name = company ?: "",
                    position = position ?: "",
                    department = department ?: ""
                ),
                phones = phs,
                sipIds = sps,
                emails = ems,
                flags = flags ?: 0,
                url = url ?: "",
                note = note ?: ""
            )
        }
    }

    // Works like toPersonalContact but also keeps the source, widget and source URL fields, and it
    // can build the name from a phone number.
    fun toWebChatContact(): WebChatContact {
        return catchingWiseDefault(WebChatContact.EMPTY) {
            phones?.forEach { phone ->
                wassert(phone.type != null && phone.phone != null)
            }
            emails?.forEach { email ->
                wassert(email.type != null && email.email != null)
            }

            wassert(id != null) { "id == null" }

            val phs = phones?.map { it.toPhone() }?.toTypedArray()
            val ems = emails?.map { it.toEmail() }?.toTypedArray()
            val sps = sipIds?.map { it.toSip() }?.toTypedArray()
            // for "wa" contacts the name falls back to the first phone number
            val formattedPhone = when(source){
                "wa" -> phs?.firstOrNull()?.value?.getAsFormattedPhone()
                else -> null
            } ?: ""

            WebChatContact(
                id = id.toString(),
                source = source ?: "",
                sourceUrl = sourceUrl,
                widgetId = widgetId,
                widgetName = widgetName,
                name = if (firstName.isNullOrEmpty()) {
                    FullName(firstName = formattedPhone)
                } else {
                    FullName.new(firstName, lastName)
                },
                avatar = avatarId ?: "",
                birthday = birthday,
                company = Company(
                    name = company ?: "",
                    position = position ?: "",
                    department = department ?: ""
                ),
                phones = phs,
                sipIds = sps,
                emails = ems,
                url = url ?: "",
                note = note ?: ""
            )
        }
    }

    @Serializable
    class JsonPhone(
        val type: String?=null,
        val phone: String?=null
    ) {
        /**
         * A null phone makes the !! throw, which is logged, and the result is ValueWithKind.EMPTY;
         * the kind is looked up from the type string.
         */
        fun toPhone(): ValueWithKind {
            return catchingWiseDefault(ValueWithKind.EMPTY) {
                ValueWithKind(
                    value = phone!! ,
                    kind = PhoneKind.byOrdinal(type).value
                )
            }

        }
    }

    @Serializable
    class JsonEmail(
        val type: String?=null,
        val email: String?=null
    ) {
        /**
         * A null email gives ValueWithKind.EMPTY in the same way as toPhone.
         */
        fun toEmail(): ValueWithKind {
            return catchingWiseDefault(ValueWithKind.EMPTY) {
                ValueWithKind(
                    value = email!! ,
                    kind = PhoneKind.byOrdinal(type).value
                )
            }
        }
    }
}

/** Logs a warning when [condition] is false and goes on. */
internal fun wassert(condition: Boolean, message: () -> String = { "assertion failed" }) {
    // The message lambda is only called when the check fails, so it costs nothing when the
    // condition holds.
    if (!condition) Log.w("JsonPersonalContact", message())
}

/** Runs [block]; an exception is logged and gives [default]. */
internal inline fun <T> catchingWiseDefault(default: T, block: () -> T): T =
    try {
        block()
    } catch (e: Exception) {
        // Only Exception subclasses are caught, so an Error thrown by the block still propagates.
        Log.w("JsonPersonalContact", e.message, e)
        default
    }
