/*
 * Describes a serializable contact as a sealed base whose subclasses supply every field, plus
 * helpers that classify account strings by a seven-character prefix. contactTypeFromAccount is the
 * root of classification: getServerContactId, isTemporalPersonalContact and isDeviceContactAccount
 * all go through it, so any change to the prefix rules changes all of them. toPayload copies the
 * contact's fields into a ContactMessage.Payload and turns empty company strings into nulls.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.api.JsonPersonalContact

@Serializable
sealed class BaseContact {
    companion object {
        const val PHONES_MAX_SIZE = 10
        const val EMAILS_MAX_SIZE = 5
        const val SIPS_MAX_SIZE = 5
        @JvmStatic
        protected val DEVICE_PREFIX = "device:"
        @JvmStatic
        protected val PERSON_PREFIX = "person:"
        @JvmStatic
        protected val MESSAGE_PREFIX = "message"

        @JvmStatic
        val PREFIX_LENGTH = 7

        fun isTemporalPersonalContact(account: String):Boolean {
            // True for a "person:" account whose suffix is not a number, such as "person:" or
            // "person:abc"; "person:42" gives false.
            return ContactType.PERSONAL == contactTypeFromAccount(account) && getServerContactId(account) == null
        }

        fun isNotSavedServerContact(account: String):Boolean {
            return isTemporalPersonalContact(account)
        }

        fun contactTypeFromAccount(account: String): ContactType {
            // Short accounts and accounts with '@' are treated as web chat contacts
            if (account.length < PREFIX_LENGTH || account.contains('@')) {
                return ContactType.WEBCHAT
            }
            // Only an exact match counts. "messages" has no known prefix, so it falls through to
            // UNKNOWN.
            if (account == MESSAGE_PREFIX) return ContactType.MESSAGE

            return when (account.substring(0, PREFIX_LENGTH)) {
                DEVICE_PREFIX -> {
                    ContactType.DEVICE
                }

                PERSON_PREFIX -> {
                    ContactType.PERSONAL
                }

                else -> {
                    ContactType.UNKNOWN
                }
            }
        }

        fun getServerContactId(account: String): Long? {
            return if (contactTypeFromAccount(account) == ContactType.PERSONAL) {
                try {
                    // For "person:42" this yields 42. For "person:" the empty suffix makes toLong
                    // throw, so the result is null.
                    account.substring(PREFIX_LENGTH).toLong()
                } catch (e:Exception) {
                    null
                }
            } else {
                null
            }
        }

        fun isDeviceContactAccount(account: String):Boolean {
            return ContactType.DEVICE == contactTypeFromAccount(account)
        }
    }

    abstract val account: String
    abstract val name: FullName
    abstract val type: ContactType

    abstract val avatar: String
    abstract val avatarUri: String

    abstract val birthday: Long?

    abstract val company: Company

    abstract var phones: Array<ValueWithKind>?
        protected set
    abstract var emails: Array<ValueWithKind>?
    abstract var sipIds: Array<ValueWithKind>?
    abstract val url: String

    abstract val note: String

    fun toPayload(): ContactMessage.Payload {
        // Payload arguments are positional, so their order must follow the Payload constructor.
        return ContactMessage.Payload(
            name.firstName,
            name.lastName,
            birthday,
            company.name.ifEmpty { null },
            company.department.ifEmpty { null },
            company.position.ifEmpty { null },
            phones.transformNotEmpty {
                it.map { kind ->
                    JsonPersonalContact.JsonPhone(kind.kind, kind.value)
                }.toTypedArray()
            },
            sipIds.transformNotEmpty {
                it.map { kind ->
                    kind.value
                }.toTypedArray()
            },
            emails.transformNotEmpty {
                it.map { kind ->
                    JsonPersonalContact.JsonEmail(kind.kind, kind.value)
                }.toTypedArray()
            },
            url?.takeIf { it.isNotEmpty() },
            null
        )
    }
}
