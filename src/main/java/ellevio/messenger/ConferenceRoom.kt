/*
 * Holds a conference room's account, name, number, size, creator, member accounts and its joining
 * and PIN policies. The nested enums map each policy to a string resource for display and decode
 * stored integer ordinals. Out-of-range ordinals fall back to NONE or EXTERNALS_AND_EMPLOYEES.
 */
package ellevio.messenger

import com.pelmebex.talker.R

class ConferenceRoom (
    val account: String,
    val name: FullName,
    val number: String,
    val roomSize: Int,
    val creatorAccount: String?,
    val usageStrategy: UsageStrategy,
    val authStrategy: AuthStrategy,
    val members: Array<String>?
    )
{
    /**
     * byOrdinal reads declaration order, so reordering these constants changes what stored values
     * decode to.
     */
    enum class AuthStrategy {
        NONE,
        PIN_FOR_ALL,
        PIN_FOR_EXTERNALS;
        fun resourceId(): Int =
            when (this) {
                NONE -> R.string.confroom_pincode_no
                PIN_FOR_ALL -> R.string.confroom_pincode_ask
                PIN_FOR_EXTERNALS -> R.string.confroom_pincode_ask_externals
            }
        companion object {
            /**
             * Decodes a stored ordinal without throwing: 1 gives PIN_FOR_ALL, while -1 or 3 gives
             * NONE.
             */
            fun byOrdinal(value: Int): AuthStrategy
                = if (value >= 0 && value < AuthStrategy.values().size)
                    AuthStrategy.values()[value]
                else
                    NONE
        }
    }
    enum class UsageStrategy {
        EXTERNALS_AND_EMPLOYEES,
        EMPLOYEES,
        EXTERNALS;
        fun resourceId(): Int =
            when (this) {
                EXTERNALS_AND_EMPLOYEES -> R.string.confroom_can_join_all
                EMPLOYEES -> R.string.confroom_can_join_employees
                EXTERNALS -> R.string.confroom_can_join_externals
            }
        companion object {
            fun byOrdinal(value: Int): UsageStrategy
                = if (value >= 0 && value < UsageStrategy.values().size)
                    UsageStrategy.values()[value]
                else
                    EXTERNALS_AND_EMPLOYEES
        }
    }
}
