/*
 * Reports sender-side stats for the first outgoing video stream. Loss comes from LossStat, the
 * NACK, PLI, FIR and encoded-frame counters go through DeltaStat, and adaptation changes,
 * resolution and bandwidth estimates are written as read. A field reported as -1 is treated as
 * unavailable and skipped. Disabled video, an empty list or a changed SSRC set resets all
 * trackers, so counting starts over for a new stream.
 */
package ru.ok.android.webrtc.stat.call.methods.call_stat

import ru.ok.android.webrtc.stat.call.methods.loss.LossStat
import ru.ok.android.webrtc.stat.rtc.RTCStat
import ru.ok.android.webrtc.stat.rtc.Ssrc
import ru.ok.android.webrtc.stat.utils.DeltaStat

class OutgoingVideoStatistics {
    private val videoLossCalculator = LossStat()
    private val nackCount = DeltaStat()
    private val pliCount = DeltaStat()
    private val firCount = DeltaStat()
    private val framesEncodedCount = DeltaStat()
    private val ssrcsReset = SsrcsReset()

    fun addOutgoingVideoStatisticsForCallStat(
        rtcStat: RTCStat,
        outgoingVideos: List<Ssrc.VideoSend>,
        isVideoEnabled: Boolean,
        custom: FilteredStatMap,
    ) {
        if (!isVideoEnabled) {
            reset()
            return
        }

        if (outgoingVideos.isEmpty()) {
            reset()
            return
        }

        if (ssrcsReset.shouldReset(outgoingVideos)) {
            reset()
        }

        val stat = outgoingVideos[0]
        custom["video_loss"] = videoLossCalculator.getLoss(
            stat.packetsSent,
            stat.packetsLost
        )

        var value = stat.nacksReceived
        if (value != -1L) {
            custom["nack_received"] = nackCount.update(value)
        }

        value = stat.pliReceived
        if (value != -1L) {
            custom["pli_received"] = pliCount.update(value)
        }

        value = stat.firReceived
        if (value != -1L) {
            custom["fir_received"] = firCount.update(value)
        }

        value = stat.adaptationChanges
        if (value != -1L) {
            // Written as reported, without a delta, unlike the counters above.
            custom["adaptation_changes"] = value
        }

        value = stat.framesEncoded
        if (value != -1L) {
            custom["frames_encoded"] = framesEncodedCount.update(value)
        }

        if (stat.frameWidth != -1L && stat.frameHeight != -1L) {
            // For example, width 1280 and height 720 give "1280x720".
            custom["video_frame"] = "${stat.frameWidth}x${stat.frameHeight}"
        }

        // Bandwidth values are read only when rtcStat carries a video bandwidth estimate, and they
        // do not depend on the SSRC reset.
        rtcStat.bweForVideo?.let {
            value = it.actualEncBitrate
            if (value != -1L) {
                custom["br_encode"] = value
            }

            value = it.transmitBitrate
            if (value != -1L) {
                // Integer division by 1024, so 1500000 gives 1464. The encode bitrate above is
                // written without this division.
                custom["br_transmit"] = value / 1024
            }

            value = it.retransmitBitrate
            if (value != -1L) {
                custom["br_retransmit"] = value / 1024
            }
        }
    }

    fun reset() {
        videoLossCalculator.reset()
        nackCount.reset()
        pliCount.reset()
        firCount.reset()
        framesEncodedCount.reset()
    }
}
