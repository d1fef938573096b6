/*
 * Serializable set of three mute flags for messages, mentions and replies, with derived checks and
 * an all-false default.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
data class MuteOptions(
    val muteMessages: Boolean,
    val muteMentions: Boolean,
    val muteReplies: Boolean
) {
    /**
     * True only when all three flags are set.
     */
    val allMuted get() = this.muteMessages && this.muteReplies && this.muteMentions
    val hasMutes get() = this.muteMessages

    companion object {
        /**
         * Shared instance with every flag false.
         */
        val NO_MUTES = MuteOptions(muteMessages = false, muteMentions = false, muteReplies = false)
    }
}
