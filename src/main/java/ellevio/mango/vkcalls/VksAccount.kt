/*
 * Wraps a call participant id string: it is a USER when a Long can be parsed from it, otherwise a
 * GUEST. Only vkId is serialized, so the derived fields are recomputed on load. Equality and
 * hashing use vkId alone, and equals also matches a plain String.
 */
package ellevio.mango.vkcalls

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import ellevio.messenger.accountFromAbonentId

@Serializable
data class VksAccount(
    val vkId: String
) {
    enum class Type {
        USER,
        GUEST,
        UNKNOWN
    }

    // The abonent id is the part between the first and the second '#'
    @Transient
    val abonentId: Long? = vkId.substringAfter("#").substringBefore("#").toLongOrNull()
    /**
     * For "x#42#y" abonentId is 42 and the type is USER; with no '#' the whole string is parsed,
     * so "42" is a USER too.
     */
    @Transient
    val type = if (abonentId != null) Type.USER else Type.GUEST
    @Transient
    val avatarAccount = abonentId?.let { it.accountFromAbonentId } ?: vkId

    /**
     * Throws InvalidVkId unless the type is USER, so the !! below cannot fail.
     */
    val abonentAccount: String get() {
        if (type != Type.USER)
            throw InvalidVkId("неверное использование VksAccount.abonentAccount")

        return abonentId!!.accountFromAbonentId
    }

    val guestId: String get() {
        if (type != Type.GUEST)
            throw InvalidVkId("неверное использование VksAccount.guestId")
        return vkId
    }

    override fun toString() = vkId
    override fun hashCode() = vkId.hashCode()
    override fun equals(other: Any?): Boolean {
        if (other is String)
            return other == vkId
        if (other !is VksAccount)
            return false
        return other.vkId == vkId
    }
}
