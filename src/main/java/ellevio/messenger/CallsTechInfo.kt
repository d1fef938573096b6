/*
 * Contract for collecting technical data about calls, keyed by contextId. Setters record timings,
 * codec, speaker, quality samples and the ending reason, and get returns the whole record as a
 * CallTechInfo. Listeners hear about updates and removals. CallTechInfo turns its timestamped
 * jitter and loss samples into averages via toStats.
 */
package ellevio.messenger

import ellevio.classes.ConnectionQuality

interface CallsTechInfo {
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setSipStartTime(time: Long)
    fun setPushTime(contextId: String, time: Long)
    fun setInviteTime(contextId: String)
    fun setEndingCode(contextId: String, reason: DisconnectReasons)
    fun setQuality(contextId: String, callStat: ConnectionQuality.CallStat)
    fun updateConnection(contextId: String)
    fun setCodec(contextId: String, codec: String)
    fun setSpeaker(contextId: String, name: String)
    fun getCodec(contextId: String, callback: (String?) -> Unit)
    fun remove(contextId: String)
    fun removeAll()

    /**
     * Both the codec lookup and this full lookup return their results through a callback that may
     * receive null.
     */
    fun get(contextId: String, callTime: Long, callback: (CallTechInfo?) -> Unit)

    class CallTechInfo(
        val contextId: String,
        val endingCode: DisconnectReasons?,
        val connection: List<Pair<Long, String>>,
        val codec: String?,
        val speaker: List<Pair<Long, String>>,
        val jitter: List<Pair<Long, Float>>,
        val loss: List<Pair<Long, Float>>,
        val pushTime: Long,
        val inviteTime: Long,
        val sipStartTime: Long
    ) {
        // Recomputed on each read. It is 0f when there is no non-negative sample.
        val averageJitter: Float
            get() = jitter.toStats()?.avg ?: 0f

        val averageLoss: Float
            get() = loss.toStats()?.avg ?: 0f
    }

    /**
     * Summary of one sample series, as built by toStats.
     */
    data class Stats(
        val min: Float,
        val max: Float,
        val avg: Float,
        val percent90: Float
    )

    interface Listener {
        fun onAllRemoved()
        fun onRemoved(contextId: String)
        fun onUpdated(contextId: String)
    }

}
