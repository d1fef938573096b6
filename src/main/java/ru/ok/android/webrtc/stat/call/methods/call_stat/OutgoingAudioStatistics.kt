/*
 * Reports audio_loss for the first outgoing audio stream, computed by LossStat from its sent and
 * lost packet counters. If audio is disabled, the list is empty or the SSRC set has changed, the
 * loss calculator is reset first.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

import ru.ok.android.webrtc.stat.call.methods.loss.LossStat
import ru.ok.android.webrtc.stat.rtc.Ssrc

class OutgoingAudioStatistics {
    private val lossCalculator = LossStat()
    private val ssrcsReset = SsrcsReset()
    private val lossTracker = LossStat()

    fun addOutgoingAudioStatsForCallStat(
        isAudioEnabled: Boolean,
        outgoingAudios: List<Ssrc.AudioSend>,
        custom: FilteredStatMap
    ) {
        if (!isAudioEnabled) {
            reset()
            return
        }

        if (outgoingAudios.isEmpty()) {
            reset()
            return
        }

        if (ssrcsReset.shouldReset(outgoingAudios)) {
            reset()
        }

        outgoingAudios.firstOrNull()?.let {
            custom["audio_loss"] = lossCalculator.getLoss(it.packetsSent, it.packetsLost)
        } ?: return
    }

    /**
     * Only lossCalculator is reset here.
     */
    fun reset() {
        lossCalculator.reset()
    }
}
