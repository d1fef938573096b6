/*
 * Turns cumulative receive counters of the first incoming audio stream into per-call ratios. Each
 * DeltaStat is updated with a cumulative counter, and its result is used as this call's change,
 * with -1 treated as unavailable. Sample counters are scaled per 1000 newly received samples. The
 * trackers hold state between calls, so the method must be called once per stats tick, in order.
 * An empty list or a changed SSRC set clears the trackers.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

import ru.ok.android.webrtc.stat.rtc.Ssrc
import ru.ok.android.webrtc.stat.utils.DeltaStat

class IncomingAudioStatistics {
    private val totalSamples = DeltaStat()
    private val insertedSamples = DeltaStat()
    private val removedSamples = DeltaStat()
    private val concealedSamples = DeltaStat()
    private val silentConcealedSamples = DeltaStat()
    private val concealmentEvents = DeltaStat()
    private val ssrcsReset = SsrcsReset()

    fun addIncomingAudioStatsForCallStat(
        incomingAudios: List<Ssrc.AudioRecv>,
        custom: FilteredStatMap
    ) {
        if (incomingAudios.isEmpty()) {
            reset()
            return
        }

        // The first call also resets, because the remembered SSRC set starts empty.
        if (ssrcsReset.shouldReset(incomingAudios)) {
            reset()
        }

        val audioRecv = incomingAudios.first()
        val deltaTotalSamples = totalSamples.update(audioRecv.totalSamplesReceived)
        // With no new samples there is no denominator for the ratios below, and -1 means no usable
        // delta, so nothing is written. The other trackers are also not updated on this call.
        if (deltaTotalSamples == 0L || deltaTotalSamples == -1L) {
            return
        }

        // Sample counters are reported per 1000 received samples
        var deltaValue: Long

        deltaValue = insertedSamples.update(audioRecv.insertedSamplesForDeceleration)
        if (deltaValue != -1L) {
            // For example, 50 inserted samples out of 20000 new samples gives 50 / 20000 * 1000 =
            // 2.5.
            custom["inserted_audio_samples_for_deceleration"] =
                (deltaValue.toFloat() / deltaTotalSamples) * 1000
        }

        deltaValue = removedSamples.update(audioRecv.removedSamplesForAcceleration)
        if (deltaValue != -1L) {
            custom["removed_audio_samples_for_acceleration"] =
                (deltaValue.toFloat() / deltaTotalSamples) * 1000
        }

        val deltaConcealedSamples = concealedSamples.update(audioRecv.concealedSamples)
        if (deltaConcealedSamples != -1L) {
            custom["concealed_audio_samples"] =
                (deltaConcealedSamples.toFloat() / deltaTotalSamples) * 1000
        }

        deltaValue = silentConcealedSamples.update(audioRecv.silentConcealedSamples)
        if (deltaValue != -1L) {
            custom["concealed_silent_audio_samples"] =
                (deltaValue.toFloat() / deltaTotalSamples) * 1000
        }

        val deltaConcealmentEvents = concealmentEvents.update(audioRecv.concealmentEvents)
        // Average concealment length in samples per event. For example, 960 concealed samples over
        // 3 events gives 320. A zero event count is skipped, so there is no division by zero.
        if (deltaConcealmentEvents != -1L && deltaConcealmentEvents != 0L && deltaConcealedSamples != -1L) {
            custom["concealment_audio_avg_size"] =
                (deltaConcealedSamples.toFloat() / deltaConcealmentEvents)
        }

        val jitterBufferMs = audioRecv.jitterBufferMs
        if (jitterBufferMs != -1L) {
            // Written as the raw value, not as a delta.
            custom["jitter_audio"] = jitterBufferMs
        }
    }

    /**
     * Clears only the counters; ssrcsReset keeps its remembered SSRC set.
     */
    fun reset() {
        totalSamples.reset()
        insertedSamples.reset()
        removedSamples.reset()
        concealedSamples.reset()
        silentConcealedSamples.reset()
        concealmentEvents.reset()
    }
}
