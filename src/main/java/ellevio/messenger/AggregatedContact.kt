/*
 * Models a contact gathered for the messenger from one of several sources, with its name, avatar,
 * number and optional company, all serializable. Its companion builds placeholder contacts for
 * numbers that match no known contact. It keeps two maps for the life of the process: normalized
 * filter keys by raw number, and placeholders by number. Both stay filled until resetDefaults
 * clears them.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import ellevio.utils.extractNormalizedPhoneOrSip
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.getAsNormalizedRussianPhoneCode7
import ellevio.utils.isPhoneNumber
import ellevio.utils.isRoomNumber
import ellevio.utils.removePhonePrefix

@Serializable
data class AggregatedContact(
    val updating: Boolean,
    val account: String,
    val type: AggregatedType,
    val name: FullName,
    val avatar: String,
    val number: AggregatedNumber,
    val company: Company?,
) {
    @Serializable
    enum class AggregatedType(private val priority: Int) {
        ROSTER(0),
        ROOM(1),
        PERSONAL(2),
        DEVICE(3),
        MANGO_AB(4),
        CLIR(6),
        UNKNOWN(10);

        /**
         * A lower priority value wins, and a null other counts as UNKNOWN. So
         * ROSTER.isPreferred(null) is true (0 < 10), while UNKNOWN.isPreferred(null) is false (10
         * < 10 fails).
         */
        fun isPreferred(otherType: AggregatedType?) =
            priority < (otherType ?: UNKNOWN).priority
    }

    /**
     * `keyNumber` holds the normalized form of the number used for filtering.
     */
    @Serializable
    data class AggregatedNumber(
        val number: String,
        val keyNumber: String,
        val type: AggregatedNumberType
    ) {
        companion object {
            val EMPTY = AggregatedNumber("", "", AggregatedNumberType.OTHER)
        }
    }

    @Serializable
    enum class AggregatedNumberType(val stringId: Int) {
        SIP(R.string.personal_phone_type_sip),
        INTERNAL(R.string.personal_phone_type_internal),
        MOBILE(R.string.personal_phone_type_mobile),
        WORK(R.string.personal_phone_type_work),
        HOME(R.string.personal_phone_type_home),
        MAIN(R.string.personal_phone_type_main),
        WORKFAX(R.string.personal_phone_type_work_fax),
        HOMEFAX(R.string.personal_phone_type_home_fax),
        OTHER(R.string.personal_phone_type_other);

        companion object {
            private val lookup = AggregatedNumberType.values().associateBy { it.stringId }

            /**
             * Looks the value up among the string resource ids, not the enum ordinals; a null or
             * unmatched value falls back to OTHER.
             */
            fun byOrdinal(value: Int?) =
                lookup[value ?: OTHER.stringId] ?: OTHER
        }
    }

    companion object {
        /**
         * Placeholder marked as updating, with UNKNOWN type, empty number and no company.
         */
        val EMPTY = AggregatedContact(
            true, "", AggregatedType.UNKNOWN, FullName.EMPTY, "", AggregatedNumber.EMPTY, null)

        private val normalizedCache = mutableMapOf<String, String>()
        private val defaultsCache = mutableMapOf<String, AggregatedContact>()

        /**
         * A blank input returns an empty string and is not cached. Any other input has its prefix
         * stripped and is normalized; if the result is a phone number it is converted to the
         * country-code-7 form. The result is cached under the raw input string.
         */
        fun normalizeNumberForFilter(number: String): String {
            if (number.isBlank())
                return ""
            val n = normalizedCache.getOrPut(number) {
                var n = number.removePhonePrefix().getAsNormalizedPhone()
                if (n.isPhoneNumber())
                    n = n.getAsNormalizedRussianPhoneCode7()
                n
            }
            return n
        }

        fun defaultBy(number: String, displayName: String? = null): AggregatedContact {
            // Room numbers are cached under the raw number and ignore displayName, so the first
            // placeholder built for a room is reused.
            return if (number.isRoomNumber()) {
                return defaultsCache.getOrPut(number) {
                    AggregatedContact(
                        true,
                        "",
                        AggregatedType.ROOM,
                        FullName(App.resources.getString(R.string.confroom_deleted)),
                        ConferenceRoom.AuthStrategy.NONE.toString(),
                        AggregatedNumber(number, normalizeNumberForFilter(number), AggregatedNumberType.INTERNAL),
                        null,
                    )
                }
            } else {
                val normalizedNumber = number.extractNormalizedPhoneOrSip()
                val cachedContact = defaultsCache[normalizedNumber]
                // A cached placeholder is reused only if no name is given, or if its first name
                // equals displayName and it has no last name. Otherwise a new contact is built and
                // replaces the cache entry.
                if (cachedContact != null && (displayName.isNullOrEmpty() ||
                    (cachedContact.name.firstName == displayName && cachedContact.name.lastName == null))) {
                    cachedContact
                } else {
                    val contact = AggregatedContact(
                        true,
                        "",
                        AggregatedType.UNKNOWN,
                        FullName(if (displayName.isNullOrEmpty()) normalizedNumber.getAsFormattedPhone() else displayName),
                        "",
                        AggregatedNumber(
                            normalizedNumber,
                            normalizeNumberForFilter(normalizedNumber),
                            if (normalizedNumber.isPhoneNumber()) AggregatedNumberType.MOBILE else AggregatedNumberType.SIP),
                        null,
                    )
                    defaultsCache[normalizedNumber] = contact
                    contact
                }
            }
        }

        /**
         * Builds a fresh, uncached contact each call, not marked as updating, with the hidden name
         * and an empty number.
         */
        fun clirContact() =
            AggregatedContact(
                false, "", AggregatedType.CLIR, FullName.HIDDEN, "", AggregatedNumber.EMPTY, null)

        /**
         * Both caches must be cleared together, so that later placeholders and filter keys are
         * rebuilt, including resource strings such as the deleted-room name.
         */
        fun resetDefaults() {
            normalizedCache.clear()
            defaultsCache.clear()
        }
    }
}
