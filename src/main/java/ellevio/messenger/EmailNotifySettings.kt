package ellevio.messenger

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any field still decodes.
 */
@Serializable
data class EmailNotifySettings(
    @JvmField
    val email: String? = null,

    /**
     * period of pushing digests, in days
     */
    @JvmField
    val intervalDays: Int = 0,

    /**
     * missed messages to be included in digest
     */
    @JvmField
    val missedMessages: Boolean = true,

    /**
     * missed calls to be included in digest
     */
    @JvmField
    val missedCalls: Boolean = true
)
