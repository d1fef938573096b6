/*
 * Bundles a participant's hand-up time and media and speaking flags, with a bit weight per reason
 * and an all-false EMPTY value.
 */
package ellevio.mango.vkcalls

data class TribuneReason(
    val handUpTime: Long?,
    val hasVideo: Boolean,
    val isPrimarySpeaker: Boolean,
    val isTalking: Boolean,
    val hasScreenShare: Boolean
) {

    /**
     * The weights are distinct single bits (8, 4, 2, 1), so OR-ing them keeps each reason
     * separable; PRIMARY_SPEAKER is 0 and sets no bit.
     */
    enum class ReasonMask(val priorityMask: Int) {
        SHARE_SCREEN(1 shl 3),
        TALKING(1 shl 2),
        HAND_UP(1 shl 1),
        HAS_VIDEO(1 shl 0),
        PRIMARY_SPEAKER(0)
    }

    companion object {
        val EMPTY = TribuneReason(null, false, false, false, false)
    }
}
