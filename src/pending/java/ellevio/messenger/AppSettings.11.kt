package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    private val worktime: Worktime = Worktime(),
) {
    companion object {
        val DEFAULT = AppSettings()
    }

    @Serializable
    class SipSettings : java.io.Serializable {
        @Serializable
        enum class DialMode(val value: String) {
            RFC2833("RFC2833"),
            INBAND("INBAND"),
            ;

            companion object {
                private val lookup = DialMode.values().associateBy { it.value }

                /**
                 * Matches on the string value, not the ordinal; a null or unknown value returns
                 * RFC2833 instead of throwing.
                 */
                fun byOrdinal(value: String?): DialMode = lookup[value ?: RFC2833.value] ?: RFC2833
            }
        }

        @Serializable
        enum class JitterBufferMode(val value: String) {
            ADAPTIVE("ADAPTIVE"),
            MANUAL("MANUAL"),
            ;

            companion object {
                private val lookup = JitterBufferMode.values().associateBy { it.value }

                /**
                 * A null or unknown string falls back to ADAPTIVE.
                 */
                fun byOrdinal(value: String?): JitterBufferMode = lookup[value ?: ADAPTIVE.value] ?: ADAPTIVE
            }
        }
    }

    /**
     * Times are minutes after midnight, e.g. 9 * 60 = 540.
     */
    @Serializable
    data class Worktime(
        val enabled: Boolean = false,
        val startMinutes: Int = 9 * 60, // 09:00 AM
        val endMinutes: Int = 18 * 60, // 06:00 PM
        val workingDays: BooleanArray = DEFAULT_DAYS,
    ) {
        /**
         * Every default Worktime shares this one array, so writing into it changes all of them.
         */
        companion object {
            // We use `false` for Sunday and Saturday, and `true` for Monday to Friday
            val DEFAULT_DAYS = booleanArrayOf(true, true, true, true, true, false, false)
        }
    }
}
